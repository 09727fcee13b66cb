/*
 * Fetches one benefit's detail by id and fills the detail screen's views with its icon, name and
 * prices. It then appends the benefit's property rows to the caller's list, and finally shows the
 * order button and wires it up. loadDetail sends a GET, and its Handler callback does all the view
 * work on the thread that built the Handler. showOrderButton and bindOrderButton are reached only
 * after a successful answer, so the button can exist only once the detail has loaded. Clicking it
 * submits an order for one unit of this benefit through OrderSubmitter.
 */
package com.callatra.scala.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loading.dialog.widget.LoadingDialog;
import com.callatra.scala.R;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.ImageLoader;
import com.callatra.scala.util.JsonListHelper;
import com.callatra.scala.util.ListViewHelper;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class BenefitDetailLoader {
	
	/**
	 * Lazily created shared instance; the class has no other fields, so every caller shares the
	 * same stateless loader.
	 */
	private static BenefitDetailLoader instance;
	
	public static BenefitDetailLoader getInstance() {
		if (instance == null) {
			instance = new BenefitDetailLoader();
		}
		return instance;
	}
	
	/**
	 * The caller owns dataList and adapter; this method only appends to dataList and never clears
	 * it, so calling it twice on one screen adds the property rows twice.
	 */
	public void loadDetail(final Context context, final AppCompatActivity activity, 
			final BaseAdapter adapter, final ListView listView, 
			final List dataList, final String id, final String merchantId) {
		final String relativeUrl = "/benefit-service/benefitAction/getDetail?id=" + id;
		String absoluteUrl = BuildConfig.SERVER_URL + relativeUrl;
		HttpClient.getInstance().get(absoluteUrl, null, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String msgContent;
				// A what of 1 is handled as an answer from the server; any other value falls
				// through to the network-error toast.
				if (msg.what == 1) {
					JSONObject response = parseMessage(msg);
					int code = response.getIntValue("code");
					// Every success path returns before the toast; only a non-success code reaches
					// the server's msg text.
					if (code == ApiStatus.SUCCESS.getCode()) {
						JSONObject data = response.getJSONObject("data");
						// A success with no data body returns quietly: no toast, no button.
						if (data == null) {
							return;
						}
						String icon = data.getString("benefitIcon");
						if (icon != null) {
							ImageView benefitImage = (ImageView) activity.findViewById(R.id.room_img);
							ImageLoader.display(icon, benefitImage);
						}
						TextView benefitName = (TextView) activity.findViewById(R.id.benefit_name);
						benefitName.setText(data.getString("name"));
						
						//原价 且去掉了无效的0
						TextView faceValue = (TextView) activity.findViewById(R.id.benefit_detail_faceValue);
						// new BigDecimal throws if faceValue is missing or not numeric, and the
						// views below are then left unfilled.
						BigDecimal faceValueDecimal = new BigDecimal(data.getString("faceValue"));
						faceValue.setText(faceValueDecimal.stripTrailingZeros().toPlainString());
						//优惠价 且去掉了无效的0
						TextView cutDown = (TextView) activity.findViewById(R.id.benefit_detail_cutDown);
						BigDecimal cutDownDecimal = new BigDecimal(data.getString("cutDown"));
						cutDown.setText(cutDownDecimal.stripTrailingZeros().toPlainString());
						//原价 - 优惠价 = 实付 且去掉了无效的0
						TextView realValue = (TextView) activity.findViewById(R.id.benefit_detail_realValue);
						// Example: faceValue 100.50 minus cutDown 20.50 gives 80.00, shown as 80;
						// stripTrailingZeros on 100 gives 1E+2, and toPlainString prints it back
						// as 100.
						BigDecimal realValueDecimal = faceValueDecimal.subtract(cutDownDecimal);
						realValue.setText(realValueDecimal.stripTrailingZeros().toPlainString());
						//费用
						String fee = realValueDecimal.stripTrailingZeros().toPlainString();
						realValue.setText(fee);
						TextView feeView = (TextView) activity.findViewById(R.id.fee);
						feeView.setText(fee);
						//加载属性列表
						List propList = parsePropList(data);
						appendAll(dataList, propList);
						// ListViewHelper resizes the ListView first, then the adapter redraws with
						// the appended rows.
						refreshList(adapter, listView);
						//显示下单按钮
						showOrderButton(context, activity, View.VISIBLE, id, merchantId);
						return;
					}
					msgContent = response.getString("msg");
				} else {
					msgContent = ErrorCode.NET_ERROR.getDescription();
				}
				ToastHelper.showToast(context, msgContent);
			}
		});
	}
	
	/**
	 * Each click builds a one-element id list and a one-element count list holding 1, both turned
	 * into JSON strings, so one order covers one unit of this benefit. The token is read at click
	 * time, so a login made after the screen opened is picked up.
	 */
	private void bindOrderButton(final Context context, final AppCompatActivity activity, Button button, final String id, final String merchantId) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadingDialog loadingDialog = new LoadingDialog(activity);
				String token = PrefsHelper.getString(context, "customer", "token");
				List benefitIds = new ArrayList();
				// Long.parseLong throws NumberFormatException on a non-numeric id; this happens on
				// click, not when the button is bound.
				benefitIds.add(Long.parseLong(id));
				List benefitCounts = new ArrayList();
				benefitCounts.add(1);
				OrderSubmitter.submitOrder(activity, loadingDialog, token, merchantId, JsonListHelper.toJsonString(benefitIds), JsonListHelper.toJsonString(benefitCounts), null);
			}
		});
	}
	
	/**
	 * Only VISIBLE attaches the click listener; any other value just sets the visibility.
	 */
	private void showOrderButton(Context context, AppCompatActivity activity, int visibility, String id, String merchantId) {
		Button button = (Button) activity.findViewById(R.id.button_make_order);
		button.setVisibility(visibility);
		
		if (visibility == View.VISIBLE) {
			bindOrderButton(context, activity, button, id, merchantId);
		}
	}
	
	private void refreshList(BaseAdapter adapter, ListView listView) {
		ListViewHelper.setListViewHeight(listView);
		adapter.notifyDataSetChanged();
	}
	
	private void appendAll(List dataList, List propList) {
		dataList.addAll(propList);
	}
	
	/**
	 * The HTTP layer hands over the body text under the key value in the Message's Bundle; the
	 * cast needs that text to be a JSON object.
	 */
	private JSONObject parseMessage(Message message) {
        return (JSONObject) JSON.parse(message.getData().getString("value"));
	}
	
	/**
	 * data must carry benefitPropNameValueList as an array; it is written out and parsed again to
	 * give a List of maps.
	 */
	private List<Map<String, Object>> parsePropList(JSONObject data) {
		JSONArray jsonArray = (JSONArray) data.get("benefitPropNameValueList");
		return (List) JSONArray.parse(jsonArray.toJSONString());
	}
}
