/*
 * Places an order for a merchant's benefits and sends the user to the next screen according to the
 * outcome. submitOrder sends a user with no token to the login screen and rejects empty id or
 * count lists. It then shows the caller's loading dialog and POSTs a JSON body from buildOrderBody
 * along with the token. The callback closes the dialog. On success it clears this merchant's
 * caches and opens the pay screen with the order number, total fee and merchant name. A -4 code
 * shows a dialog listing the names the server returned, and other outcomes show a toast.
 */
package com.callatra.scala.service;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loading.dialog.widget.LoadingDialog;
import com.callatra.scala.R;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.activity.pay.PayActivity;
import com.callatra.scala.util.CacheHelper;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.ToastHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OrderSubmitter {
	
	/**
	 * benefitIds and benefitCounts are JSON array strings, such as the one-element lists
	 * BenefitDetailLoader builds; attach may be null. The intents carry FLAG_ACTIVITY_NEW_TASK,
	 * which Android needs for starting an activity from a context that is not an activity.
	 */
	public static void submitOrder(final Context context, final LoadingDialog dialog, String token,
			final String merchantId, String benefitIds, String benefitCounts, String attach) {
		// A blank token opens the login screen and nothing is sent; the dialog is not shown on
		// this path.
		if (StringUtils.isBlank(token)) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return;
		}
		// Checked after the token, so a logged-out user goes to login even when nothing is
		// selected.
		if (StringUtils.isBlank(benefitIds) || StringUtils.isBlank(benefitCounts)) {
			ToastHelper.showToast(context, "未选中任何商品");
			return;
		}
		dialog.showLoading();
		String relativeUrl = "/order-service/orderAction/insert";
		String absoluteUrl = BuildConfig.SERVER_URL + relativeUrl;
		RequestBody body = buildOrderBody(merchantId, benefitIds, benefitCounts, attach);
		HttpClient.getInstance().post(absoluteUrl, token, body, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Any exception thrown by cancel is swallowed, so the answer is still handled.
					dialog.cancel();
				} catch (Exception e) {
				}
				String msgContent;
				if (msg.what == 1) {
					JSONObject response = parseMessage(msg);
					int code = response.getIntValue("code");
					// msg is read before branching, so the toast below can show it for any code
					// other than success and -4.
					msgContent = response.getString("msg");
					if (code == ApiStatus.SUCCESS.getCode()) {
						//清除缓存
						CacheHelper.removeListCache(merchantId);
						// Both caches are keyed by merchantId, so only this merchant's entries are
						// removed.
						CacheHelper.removeIntCache(merchantId);
						//下单成功
						Intent intent = new Intent(context, PayActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						JSONObject data = (JSONObject) response.get("data");
						//订单号
						String orderNo = data.getString("orderNo");
						intent.putExtra("orderNo", orderNo);
						//总交易金额 
						BigDecimal fee = new BigDecimal(data.getString("totalFee"));
						intent.putExtra("fee", fee.toString());
						//商户名
						String merchantName = data.getString("merchantName");
						intent.putExtra("merchantName", merchantName);
						context.startActivity(intent);
						return;
					} else if (code == -4) {
						// Under -4, data is an array of objects rather than an object. Each
						// entry's name is followed by <br>, so the dialog shows one name per line.
						List<Map<String, Object>> benefitNameList = parseBenefitList(response.getJSONArray("data"));
						StringBuffer benefitNameStr = new StringBuffer();
						for (Map map : benefitNameList) {
							benefitNameStr.append(map.get("name"));
							benefitNameStr.append("<br>");
						}
						showTipsDialog(context, benefitNameStr.toString());
						return;
					}
				} else {
					msgContent = ErrorCode.NET_ERROR.getDescription();
				}
				ToastHelper.showToast(context, msgContent);
			}
		});
	}
	
	private static RequestBody buildOrderBody(String merchantId, String benefitIds, String benefitCounts, String attach) {
		MediaType headerType = MediaType.parse("application/json; charset=utf-8");
		Map<String, Object> paramsMap = new HashMap<>(3);
		paramsMap.put("merchantId", merchantId);
		paramsMap.put("benefitIds", benefitIds);
		paramsMap.put("benefitCounts", benefitCounts);
		paramsMap.put("attach", attach);
		// fastjson leaves out null values by default, so a null attach does not appear in the
		// body.
		String json = JSON.toJSONString(paramsMap);
		return RequestBody.create(headerType, json);
	}
	
	private static JSONObject parseMessage(Message message) {
        return (JSONObject) JSON.parse(message.getData().getString("value"));
	}
	
	private static List<Map<String, Object>> parseBenefitList(JSONArray data) {
		String jsonList = data.toJSONString();
		return (List) JSONArray.parse(jsonList);
	}
	
	private static void showTipsDialog(Context context, String msg) {
		Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_benefit_info);
		// Touching outside does not close it; the tv_sure button wired below dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView tips = (TextView) dialog.findViewById(R.id.tips);
		tips.setMovementMethod(LinkMovementMethod.getInstance());
		// Html.fromHtml turns each <br> into a line break; FROM_HTML_MODE_LEGACY needs API level
		// 24 or later.
		tips.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
		dialog.show();
		DialogButtonListener listener = new DialogButtonListener(dialog);
		View button = dialog.findViewById(R.id.tv_sure);
		button.setOnClickListener(listener);
	}
	
	/**
	 * Holds the one dialog it closes; a new listener is made for each dialog shown.
	 */
	private static class DialogButtonListener implements View.OnClickListener {

		Dialog dialog;
		
		public DialogButtonListener(Dialog dialog) {
			this.dialog = dialog;
		}
		
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
		
	}
}
