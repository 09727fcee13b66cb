/*
 * Runs a paged keyword search for benefits near the stored location, ten results per page, and
 * appends each page to a caller-owned list. The shared instance keeps pageNo, totalPage and the
 * Handler in flight. With clearData true it starts over from page 1; with false it fetches the
 * next page, unless a request is pending or the last page has been reached. A loading dialog is
 * shown for each request sent and cancelled when that request's answer arrives, even when the
 * answer is dropped as stale.
 */
package com.callatra.scala.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loading.dialog.widget.LoadingDialog;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unchecked")
public class BenefitSearchLoader {

	/**
	 * Next page to request, counting from 1; reset to 1 by a new search.
	 */
	private int pageNo = 1;
	
	/**
	 * Page count from the last answer with results; 0 lets the first request through.
	 */
	private int totalPage = 0;
	
	// The request whose answer the list waits for; an answer of a request made before a new search
	// is dropped.
	private Handler pending;
	
	private static BenefitSearchLoader instance;
	
	public static BenefitSearchLoader getInstance() {
		if (instance == null) {
			instance = new BenefitSearchLoader();
		}
		return instance;
	}
	
	/**
	 * The reset comes before the pending check, unlike in BenefitPageLoader. With clearData true
	 * that check never blocks, so both orders behave the same.
	 */
	public synchronized void searchBenefits(final Context context, final AppCompatActivity activity, boolean clearData, 
			final BaseAdapter adapter, final List dataList, String keyword, final Integer biz) {
		// The dialog object is built before the page check, but showLoading() runs only when a
		// request is actually sent.
		final LoadingDialog loadingDialog = new LoadingDialog(activity);
		if (clearData) {
			resetList(dataList);
			notifyAdapter(adapter);
		}
		// A page is on its way: scrolling asks for no other until it answers.
		if (!clearData && pending != null) {
			return;
		}
		// totalPage stays 0 until an answer with results arrives, so a fresh search always
		// requests page 1.
		if (totalPage != 0 && pageNo > totalPage) {
			return;
		}
		loadingDialog.showLoading();
		SharedPreferences prefs = PrefsHelper.getPrefs(context, "location");
		StringBuffer url = new StringBuffer();
		url.append(BuildConfig.SERVER_URL);
		url.append("/search-service/searchAction/searchPageForBenefitWithGroup").append("?");
		url.append("pageSize=").append("10").append("&");
		url.append("pageNo=").append(pageNo).append("&");
		url.append("lon=").append(prefs.getString("longitude", "113.413938")).append("&");
		url.append("lat=").append(prefs.getString("latitude", "23.156322")).append("&");
		// A null or blank keyword leaves out the keyword parameter, so the search runs on location
		// and biz alone.
		if (StringUtils.isNotBlank(keyword)) {
			url.append("keyword=").append(encodeParam(keyword)).append("&");
		}
		// With biz null, the URL ends with the & appended after the previous parameter.
		if (biz != null) {
			url.append("biz=").append(biz);
		}
		HttpClient.getInstance().get(url.toString(), null, pending = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The dialog is cancelled before the staleness check, so a dropped answer still
				// closes its own dialog. Any exception thrown by cancel is swallowed, so the
				// answer is still handled.
				try {
					loadingDialog.cancel();
				} catch (Exception e) {
				}
				// A newer search replaced pending, so this answer belongs to an older query and
				// must not touch the list.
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
						// An empty result leaves totalPage unchanged; a new search will already
						// have reset it to 0.
						if (totalCount > 0) {
							storeTotalPage(data);
							List list = parseBenefitList(data);
							appendAll(dataList, list);
						}
						// The page advances only once it has arrived, so a failed page is asked again.
						nextPage();
					} else {
						// An error code leaves pageNo as it was, so the next scroll asks for the
						// same page again.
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
	 * Example: "tea & cake" becomes tea+%26+cake, so spaces and & cannot break the query string.
	 * UTF-8 is a charset Java must support, so the catch branch returns the raw value only if that
	 * fails.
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
	
	private JSONObject parseData(JSONObject response) {
		return response.getJSONObject("data");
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
