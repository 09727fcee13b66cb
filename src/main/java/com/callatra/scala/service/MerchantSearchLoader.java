/*
 * Pages through nearby merchants ten at a time for one biz value, appends each page to a
 * caller-owned list, and ends the pull-to-refresh spinner when a page answers. The shared instance
 * keeps the page cursor, the reported page count and the Handler of the request in flight.
 * clearData true, as on a refresh, clears the list and starts at page 1. With false it loads the
 * next page only when nothing is pending and pages remain. Answers whose Handler is no longer
 * pending are ignored.
 */
package com.callatra.scala.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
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
public class MerchantSearchLoader {
	
	private int pageNo = 1;
	
	private int totalPage = 0;
	
	// The request whose answer the list waits for; an answer of a request made before a refresh is
	// dropped.
	private Handler pending;
	
	private static MerchantSearchLoader instance;
	
	public static MerchantSearchLoader getInstance() {
		if (instance == null) {
			instance = new MerchantSearchLoader();
		}
		return instance;
	}
	
	/**
	 * refreshLayout may be null; the spinner is stopped only when one is passed in.
	 */
	public synchronized void searchMerchants(final Context context, boolean clearData, 
			final BaseAdapter adapter, final SwipeRefreshLayout refreshLayout, final List dataList, int biz) {
		// The list is emptied and redrawn at once, before any answer, so a refresh shows an empty
		// list until page 1 arrives.
		if (clearData) {
			resetList(dataList);
			notifyAdapter(adapter);
		}
		// A page is on its way: scrolling asks for no other until it answers.
		if (!clearData && pending != null) {
			return;
		}
		// Example: if the server reports totalPage 3, then after the third answer pageNo is 4 and
		// any further scroll call returns here.
		if (totalPage != 0 && pageNo > totalPage) {
			return;
		}
		SharedPreferences prefs = PrefsHelper.getPrefs(context, "location");
		StringBuffer url = new StringBuffer();
		url.append(BuildConfig.SERVER_URL);
		url.append("/search-service/searchAction/searchPageForMerchant").append("?");
		url.append("pageSize=").append("10").append("&");
		url.append("pageNo=").append(pageNo).append("&");
		url.append("lon=").append(prefs.getString("longitude", "113.413938")).append("&");
		url.append("lat=").append(prefs.getString("latitude", "23.156322")).append("&");
		url.append("biz=").append(biz);
		HttpClient.getInstance().get(url.toString(), null, pending = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A stale answer returns before stopRefresh, so the spinner is left for the newer
				// request's answer to stop.
				if (this != pending) {
					return;
				}
				pending = null;
				String msgContent;
				if (msg.what == 1) {
					JSONObject response = parseMessage(msg);
					int code = response.getIntValue("code");
					if (code == ApiStatus.SUCCESS.getCode()) {
						JSONObject data = parseData(response);
						int totalCount = parseTotalCount(data);
						if (totalCount > 0) {
							storeTotalPage(data);
							List list = parseMerchantList(data);
							appendAll(dataList, list);
						}
						// The page counter moves forward only once the page has arrived.
						nextPage();
					} else {
						// An error code leaves pageNo as it was, so the next call asks for the
						// same page again.
						msgContent = response.getString("msg");
						ToastHelper.showToast(context, msgContent);
					}
				} else {
					msgContent = ErrorCode.NET_ERROR.getDescription();
					ToastHelper.showToast(context, msgContent);
				}
				notifyAdapter(adapter);
				// Runs for every answer that passed the staleness check, whether it succeeded or
				// failed.
				stopRefresh(refreshLayout);
			}
		});
	}
	
	private JSONObject parseMessage(Message message) {
        return (JSONObject) JSON.parse(message.getData().getString("value"));
	}
	
	private JSONObject parseData(JSONObject response) {
		return response.getJSONObject("data");
	}
	
	private List<Map<String, Object>> parseMerchantList(JSONObject data) {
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
	
	private Integer parseTotalCount(JSONObject data) {
		return data.getInteger("totalCount");
	}
	
	private void nextPage() {
		pageNo++;
	}
	
	private void storeTotalPage(JSONObject data) {
		totalPage = data.getInteger("totalPage");
	}
	
	private void stopRefresh(SwipeRefreshLayout refreshLayout) {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
	}
}
