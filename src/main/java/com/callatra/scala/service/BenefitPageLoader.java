/*
 * Loads a merchant's benefits ten per page into a caller-owned list. The shared instance keeps the
 * page cursor, the server's page count and the request in flight. With clearData true, loadPage
 * resets the cursor and empties the list, then asks for page 1. With false it asks for the next
 * page, unless one is still in flight or the last page has been passed. The callback appends the
 * rows, advances the cursor and redraws the adapter, and it drops any answer whose Handler is no
 * longer the pending one.
 */
package com.callatra.scala.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class BenefitPageLoader {
	
	/**
	 * Next page to request, counting from 1.
	 */
	private int pageNo = 1;
	
	/**
	 * Page count the server last reported; 0 means unknown, which lets the first request through.
	 */
	private int totalPage = 0;
	
	// the request whose answer the list waits for
	private Handler pending;
	
	private static BenefitPageLoader instance;
	
	public static BenefitPageLoader getInstance() {
		if (instance == null) {
			instance = new BenefitPageLoader();
		}
		return instance;
	}
	
	/**
	 * clearData true is a fresh load that is never held back by a request in flight; it replaces
	 * pending, so that older request's answer is later dropped.
	 */
	public synchronized void loadPage(final Context context, boolean clearData, 
			final BaseAdapter adapter, final List dataList, int biz, String merchantId) {
		// a page is on its way
		if (!clearData && pending != null) {
			return;
		}
		if (clearData) {
			resetList(dataList);
			notifyAdapter(adapter);
		}
		// Example: with totalPage 3 and pageNo 4 after three pages have loaded, nothing is left to
		// ask for.
		if (totalPage != 0 && pageNo > totalPage) {
			return;
		}
		// The coordinates come from the location preferences, with fixed defaults when none are
		// stored.
		SharedPreferences prefs = PrefsHelper.getPrefs(context, "location");
		StringBuffer url = new StringBuffer();
		url.append(BuildConfig.SERVER_URL);
		url.append("/benefit-service/benefitAction/getPage").append("?");
		url.append("pageSize=").append("10").append("&");
		url.append("pageNo=").append(pageNo).append("&");
		url.append("merchantId=").append(merchantId).append("&");
		url.append("lon=").append(prefs.getString("longitude", "113.413938")).append("&");
		url.append("lat=").append(prefs.getString("latitude", "23.156322")).append("&");
		url.append("biz=").append(biz);
		// pending is set in the same expression that sends the request, so the callback can
		// compare itself with it.
		HttpClient.getInstance().get(url.toString(), null, pending = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// the answer of a request made before a fresh load
				if (this != pending) {
					return;
				}
				// Clearing pending lets the next scroll request through, whatever the outcome of
				// this one.
				pending = null;
				String msgContent;
				if (msg.what == 1) {
					JSONObject response = parseMessage(msg);
					int code = response.getIntValue("code");
					if (code == ApiStatus.SUCCESS.getCode()) {
						JSONObject data = response.getJSONObject("data");
						int totalCount = parseTotalCount(data);
						// With a totalCount of 0, totalPage keeps its old value and nothing is
						// appended, but the cursor still advances.
						if (totalCount > 0) {
							storeTotalPage(data);
							List list = parseBenefitList(data);
							appendAll(dataList, list);
						}
						// The page advances only when it has answered, so a failed page is asked again.
						nextPage();
					} else {
						msgContent = response.getString("msg");
						ToastHelper.showToast(context, msgContent);
					}
				} else {
					msgContent = ErrorCode.NET_ERROR.getDescription();
					ToastHelper.showToast(context, msgContent);
				}
				// Redraws in every non-stale branch, errors included.
				notifyAdapter(adapter);
			}
		});
	}
	
	private JSONObject parseMessage(Message message) {
        return (JSONObject) JSON.parse(message.getData().getString("value"));
	}
	
	private List<Map<String, Object>> parseBenefitList(JSONObject data) {
		JSONArray jsonArray = (JSONArray) data.get("list");
		return (List) JSONArray.parse(jsonArray.toJSONString());
	}
	
	private void notifyAdapter(BaseAdapter adapter) {
		adapter.notifyDataSetChanged();
	}
	
	private void resetList(List list) {
		pageNo = 1;
		totalPage = 0;
		list.clear();
	}
	
	private void appendAll(List dataList, List list) {
		dataList.addAll(list);
	}
	
	/**
	 * The caller unboxes this into an int, so the answer must carry totalCount.
	 */
	private Integer parseTotalCount(JSONObject data) {
		return data.getInteger("totalCount");
	}
	
	private void nextPage() {
		pageNo++;
	}
	
	private void storeTotalPage(JSONObject data) {
		totalPage = data.getInteger("totalPage");
	}
}
