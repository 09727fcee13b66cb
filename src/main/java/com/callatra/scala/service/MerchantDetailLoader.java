/*
 * Fetches one merchant's detail and fills the header views with its icon, name and address, then
 * starts the merchant's benefit list through BenefitPageLoader. The benefit list is requested only
 * after the merchant answer succeeds. It is requested as a fresh load, which clears the caller's
 * list and resets that loader's paging, so this merchant's benefits start from page 1. Failures
 * show the server's message or a network-error toast.
 */
package com.callatra.scala.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.R;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.ImageLoader;
import com.callatra.scala.util.ToastHelper;

import java.util.List;

@SuppressWarnings("unchecked")
public class MerchantDetailLoader {

	private static MerchantDetailLoader instance;
	
	public static MerchantDetailLoader getInstance() {
		if (instance == null) {
			instance = new MerchantDetailLoader();
		}
		return instance;
	}
	
	/**
	 * adapter, list and biz are not used here except to be passed on to BenefitPageLoader for the
	 * benefit list.
	 */
	public void loadDetail(final Context context, final AppCompatActivity activity, 
			final BaseAdapter adapter, final List list, final int biz, final String merchantId) {
		final String relativeUrl = "/merchant-service/merchantAction/getDetail?id=" + merchantId;
		String absoluteUrl = BuildConfig.SERVER_URL + relativeUrl;
		HttpClient.getInstance().get(absoluteUrl, null, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String msgContent;
				if (msg.what == 1) {
					JSONObject response = parseMessage(msg);
					int code = response.getIntValue("code");
					if (code == ApiStatus.SUCCESS.getCode()) {
						JSONObject data = response.getJSONObject("data");
						// A success with no data returns quietly, and the benefit list is then not
						// loaded.
						if (data == null) {
							return;
						}
						ImageView merchantImage = (ImageView) activity.findViewById(R.id.image);
						ImageLoader.display(data.getString("icon"), merchantImage);
						
						TextView tvName = (TextView) activity.findViewById(R.id.detail_merchantName);
						tvName.setText(data.getString("name"));
						TextView tvAddressDetail = (TextView) activity.findViewById(R.id.address_detail);
						tvAddressDetail.setText(data.getString("addressDetail"));
						//加载商户权益列表
						BenefitPageLoader.getInstance().loadPage(context, true, adapter, list, biz, merchantId);
						return;
					}
					// Reached only on a non-success code; the success path returned above.
					msgContent = response.getString("msg");
				} else {
					msgContent = ErrorCode.NET_ERROR.getDescription();
				}
				ToastHelper.showToast(context, msgContent);
			}
		});
	}
	
	private JSONObject parseMessage(Message message) {
        return (JSONObject) JSON.parse(message.getData().getString("value"));
	}
}
