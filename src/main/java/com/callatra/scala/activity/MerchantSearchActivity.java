/*
 * Keyword search screen that fetches suggestions from the merchant service while the user types.
 * It opens HotelActivity with either the typed keyword or a tapped suggestion. Every focus gain
 * and text change runs tickSearch, which either shows the suggestion panel and requests
 * suggestions, or, for blank text, shows the base panel and empties the list. Only the newest
 * request's response is applied: pending holds that request's Handler, and any other response is
 * dropped. The rows shown come from keyWordSuggestListForShow, which each response overwrites in
 * place before the adapter is rebuilt and notified.
 */
package com.callatra.scala.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.R;
import com.callatra.scala.adapter.KeyWordSuggestListAdapter;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.util.HttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("all")
public class MerchantSearchActivity extends AppCompatActivity {

    private EditText keywordEt;
    private ListView keyWordSuggestListView;
    private LinearLayout lineSearchBase;
    private LinearLayout lineSearchSuggest;
    private KeyWordSuggestListAdapter keyWordSuggestListAdapter;
    private Button searchButton;

    /**
     * Backing list for the adapter; it is cleared and refilled in place rather than replaced,
     * since every adapter is built over this same list.
     */
    private List<Map<String, Object>> keyWordSuggestListForShow = new ArrayList<>();

    // 等待应答的联想词请求，较早关键字的应答丢弃
    private Handler pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_search);

        lineSearchBase = findViewById(R.id.line_search_base);
        lineSearchSuggest = findViewById(R.id.line_search_suggest);
        keywordEt = findViewById(R.id.merchant_search_keyword);
        keyWordSuggestListView = findViewById(R.id.suggest_list_view);
        searchButton = findViewById(R.id.search_button);


        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

       // The adapter is set up over the empty list before any listener is attached, so
       // refreshSuggestList and item clicks always find one.
       initSuggestListView();
        setSearchListener();
        setEtFocus();
        openSoftKeyboard();
        setKeywordTextOnFocusListener();
        setKeywordTextChangedWatcher();
        setOnItemClickListener();
    }

    private void setEtFocus() {
        keywordEt.setFocusable(true);
        keywordEt.setFocusableInTouchMode(true);
        keywordEt.requestFocus();
    }

    /**
     * toggleSoftInput flips the keyboard's current state rather than forcing it open; it runs
     * right after the box takes focus so the keyboard appears with the screen.
     */
    private void openSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void setKeywordTextOnFocusListener() {
        keywordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
               if (hasFocus) {
                   tickSearch();
               }
            }
        });
    }

    private void setKeywordTextChangedWatcher() {
        keywordEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                tickSearch();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Passes the box text exactly as typed, blank included, under the "keyword" extra.
     */
    private void setSearchListener() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext() ,HotelActivity.class);
                intent.putExtra("keyword", keywordEt.getText().toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Blank text sets pending to null, so any response still in flight fails the identity check in
     * the handler and is ignored; the list is cleared and redrawn at once.
     */
    private void tickSearch() {
        String keyword = keywordEt.getText().toString();
        if (StringUtils.isNotBlank(keyword)) {
            lineSearchBase.setVisibility(View.GONE);
            lineSearchSuggest.setVisibility(View.VISIBLE);
            // 向服务端查询联想词
            this.searchSuggestList(keyword);
        }else {
            lineSearchBase.setVisibility(View.VISIBLE);
            lineSearchSuggest.setVisibility(View.GONE);
            pending = null;
            keyWordSuggestListForShow.clear();
            // 刷新界面
            this.refreshSuggestList();
        }
    }

    /**
     * The keyword is URL-encoded with Uri.encode, and the new Handler is assigned to pending as
     * the call is made, replacing any earlier one.
     */
    public void searchSuggestList(String keyword) {
        String url = "/merchant-service/merchantAction/searchSuggestList?keyword=" + Uri.encode(keyword);
        HttpClient.getInstance().get("http://203.0.113.10:8100/gateway" + url, null, pending = new Handler() {

            @Override
            public void handleMessage(Message message) {
                // For example, typing "ab" then "abc" sends two requests, and pending refers to
                // the "abc" handler, so the "ab" response is dropped. Once the "abc" response is
                // handled, pending becomes null, so a late "ab" response is dropped as well.
                if (this != pending) {
                    return;
                }
                pending = null;
                if (message.what == 1) {
                    JSONObject responseJson = getResponseJson(message);
                    if (responseJson.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                        JSONArray suggestArray = responseJson.getJSONArray("data");
                        List<Map<String, Object>> keyWordSuggestList = (List<Map<String, Object>>)JSONArray.parse(suggestArray.toJSONString());
                        addToKeyWordSuggestSet(keyWordSuggestList);
                    }else {
                        Toast toast = Toast.makeText(getApplicationContext(), responseJson.getString("msg"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 500);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.NET_ERROR.getDescription(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 500);
                    toast.show();
                }
                // Redraws after every accepted response, failures included; after an error the
                // list still holds the previous suggestions.
                refreshSuggestList();
            }
        });
    }

    private JSONObject getResponseJson(Message message) {
        return (JSONObject) JSON.parse(message.getData().getString("value"));
    }

    /**
     * Replaces the whole list with the response, so the rows shown are exactly the latest accepted
     * result, with no merging or de-duplication.
     */
    private void addToKeyWordSuggestSet(List<Map<String, Object>> keyWordSuggestList) {
        keyWordSuggestListForShow.clear();
        keyWordSuggestListForShow.addAll(keyWordSuggestList);
    }

    /**
     * Rebuilds the adapter over the same backing list, then notifies it.
     */
    private void refreshSuggestList() {
        this.initSuggestListView();
        // 刷新界面
        keyWordSuggestListAdapter.notifyDataSetChanged();
    }

    private void initSuggestListView() {
        keyWordSuggestListAdapter = new KeyWordSuggestListAdapter(getApplicationContext(), keyWordSuggestListForShow);
        keyWordSuggestListView.setAdapter(keyWordSuggestListAdapter);
        keyWordSuggestListView.setEnabled(true);
    }

    /**
     * Takes the text of the tapped row's suggest_item view and writes it into the keyword box.
     * That fires the text watcher and starts another suggestion request. It then opens
     * HotelActivity with the same text.
     */
    private void setOnItemClickListener() {
        keyWordSuggestListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        TextView suggestTextView = view.findViewById(R.id.suggest_item);
                        keywordEt.setText(suggestTextView.getText());
                        Intent intent = new Intent(getApplicationContext() ,HotelActivity.class);
                        intent.putExtra("keyword", suggestTextView.getText().toString());
                        startActivity(intent);
                    }
                }
        );
    }

}
