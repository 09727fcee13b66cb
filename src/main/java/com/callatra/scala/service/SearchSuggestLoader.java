/*
 * Fetches search suggestions from the benefit index for a keyword near the stored location, and
 * replaces the caller's list with them. Each call empties the list at once and records its Handler
 * as pending. When several calls are sent in turn, only the answer to the latest one fills the
 * list. There is no paging: one answer holds every suggestion.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unchecked")
public class SearchSuggestLoader {
	
	private static SearchSuggestLoader instance;
	
	// The request whose answer the list waits for; an older keyword's answer is dropped.
	private Handler pending;
	
	public static SearchSuggestLoader getInstance() {
		if (instance == null) {
			instance = new SearchSuggestLoader();
		}
		return instance;
	}
	
	/**
	 * Unlike the page loaders, there is no in-flight check: every call sends a request, and a
	 * newer call makes the older one's answer stale.
	 */
	public synchronized void loadSuggestions(final Context context, 
			final BaseAdapter adapter, final List dataList, String keyword, final Integer biz) {
		// The list is cleared at request time, before the answer, and the adapter told at once. A
		// failed request leaves it empty after the redraw.
		dataList.clear();
		adapter.notifyDataSetChanged();
		SharedPreferences prefs = PrefsHelper.getPrefs(context, "location");
		StringBuffer url = new StringBuffer();
		url.append(BuildConfig.SERVER_URL);
		url.append("/search-service/searchAction/searchSuggestList").append("?");
		url.append("lon=").append(prefs.getString("longitude", "113.413938")).append("&");
		url.append("lat=").append(prefs.getString("latitude", "23.156322")).append("&");
		url.append("index=").append("benefit").append("&");
		// A blank keyword is left out of the URL, but the request is still sent.
		if (StringUtils.isNotBlank(keyword)) {
			url.append("keyword=").append(encodeParam(keyword)).append("&");
		}
		if (biz != null) {
			url.append("biz=").append(biz);
		}
		HttpClient.getInstance().get(url.toString(), null, pending = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (this != pending) {
					return;
				}
				// With pending null, any later answer to an older request also fails the check
				// above.
				pending = null;
				String msgContent;
				if (msg.what == 1) {
					JSONObject response = parseMessage(msg);
					int code = response.getIntValue("code");
					if (code == ApiStatus.SUCCESS.getCode()) {
						// Here data is a plain array, not an object with list and totalCount as in
						// the paged searches.
						JSONArray data = response.getJSONArray("data");
						List list = parseSuggestList(data);
						appendAll(dataList, list);
					} else {
						msgContent = response.getString("msg");
						ToastHelper.showToast(context, msgContent);
					}
				} else {
					msgContent = ErrorCode.NET_ERROR.getDescription();
					ToastHelper.showToast(context, msgContent);
				}
				notifyAdapter(adapter);
			}
		});
	}
	
	/**
	 * Same encoding as BenefitSearchLoader: spaces become + and reserved characters become percent
	 * escapes.
	 */
	private String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	private JSONObject parseMessage(Message message) {
        return (JSONObject) JSON.parse(message.getData().getString("value"));
	}
	
	private List parseSuggestList(JSONArray data) {
		return (List) JSONArray.parse(data.toJSONString());
	}
	
	private void notifyAdapter(BaseAdapter adapter) {
		adapter.notifyDataSetChanged();
	}
	
	private void appendAll(List dataList, List list) {
		dataList.addAll(list);
	}
}
