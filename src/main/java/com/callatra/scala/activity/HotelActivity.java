/*
 * Hotel merchant search list with paging, pull-to-refresh and keyword suggestions.
 * getMerchantAndRefresh fetches pages of ten merchants near the saved location: a reload resets
 * paging, and scrolling near the bottom asks for the next page. pending and suggestPending hold
 * the Handler of the one request whose reply is still wanted, so stale replies are dropped. Typing
 * or focusing a non-blank keyword swaps the list for suggestions; searching or tapping a
 * suggestion swaps back and reloads from page one, and a pull reloads too. Tapping a merchant
 * opens HotelMerchantDetailActivity with the id read from its row.
 */
package com.callatra.scala.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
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
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.activity.biz.hotel.HotelMerchantDetailActivity;
import com.callatra.scala.adapter.KeyWordSuggestListAdapter;
import com.callatra.scala.adapter.MerchantListAdapter;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HotelActivity extends AppCompatActivity {
    /**
     * Backs the merchant adapter. Page replies append to it, and a reload empties it only when its
     * reply arrives.
     */
    private List<Map<String,Object>> dataForShow = new ArrayList<>();
    private ListView listView;
    private MerchantListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * pageNo is the next page to request. A totalPage of 0 means the page count is still unknown,
     * so the upper bound is not checked until a reply with merchants sets it.
     */
    private int pageNo = 1;
    private int totalPage = 0;
    /**
     * Null while no list request is awaited. While it is set, next-page loads are skipped, but a
     * reload overwrites it and the identity check in the older handler then drops that reply.
     */
    private Handler pending; // 列表等待其响应的请求
    /**
     * Cleared when the keyword becomes blank, so a reply still in flight is discarded.
     */
    private Handler suggestPending; // 联想词等待其响应的请求，较早关键字的响应丢弃
    private String keyword;
    private List<Map<String,Object>> keyWordSuggestListForShow = new ArrayList<>();
    private ListView keyWordSuggestListView;
    private KeyWordSuggestListAdapter keyWordSuggestListAdapter;
    private EditText keywordEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel);
        listView = (ListView) findViewById(R.id.list_view);
        lineMerchantList = (LinearLayout) findViewById(R.id.line_merchant_list);
        lineSearchSuggest = (LinearLayout) findViewById(R.id.line_search_suggest);
        keywordEt =(EditText) findViewById(R.id.merchant_search_keyword);
        // The search made on creation uses the edit text's contents, which start from this intent
        // extra.
        keyword = getIntent().getStringExtra("keyword");
        keywordEt.setText(keyword);
        searchButton = (Button) findViewById(R.id.search_button);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.home_refresh_layout);
        setAdapter();
        getSupportActionBar().hide();
        setOnItemClickListener();
        setOnRefreshListener();
        setOnScrollListener();
        initSuggestListView();
        setSearchListener();
        setKeywordTextChangedWatcher();
        setKeywordTextOnFocusListener();
        setSuggestOnItemClickListener();
        this.getMerchantAndRefresh(true,keywordEt.getText().toString());
    }


    private Button searchButton;

    private void setKeywordTextOnFocusListener() {
        this.keywordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Regaining focus shows suggestions again for a non-blank keyword.
                    tickSearch();
                }
            }
        });
    }

    private LinearLayout lineMerchantList;
    private LinearLayout lineSearchSuggest;

    private void setSearchListener() {
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSuggestStatus();
                getMerchantAndRefresh(true,keywordEt.getText().toString());
            }
        });
    }

    private void setSuggestStatus(){
        // Dropping focusability takes focus away from the field, and setting focusable in touch
        // mode makes it focusable again. The next tap then gives it focus and reopens suggestions
        // through the focus listener.
        keywordEt.setFocusable(false);
        keywordEt.setFocusableInTouchMode(true);
        lineMerchantList.setVisibility(View.VISIBLE);
        lineSearchSuggest.setVisibility(View.GONE);
    }

    // 设置下拉刷新
    private void setOnRefreshListener(){
        //设置刷新时动画的颜色，可以设置4个
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMerchantAndRefresh(true,keywordEt.getText().toString());
            }
        });
    }

    // 设置上拉滚动
    private void setOnScrollListener(){
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // No next page is requested while the first row is at the top.
                if(firstVisibleItem==0){
                    return;
                }
                // Loads when the last visible row is within the final two. With 20 rows and 8
                // visible from row 11, 19 > 18 and a page is requested; further calls are skipped
                // while pending is set.
                if((firstVisibleItem+visibleItemCount)>totalItemCount-2){
                    getMerchantAndRefresh(false,keywordEt.getText().toString());
                }

            }
        });
    }

    // item点击监听
    private void setOnItemClickListener(){
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(),HotelMerchantDetailActivity.class);
                TextView merchantId = (TextView) view.findViewById(R.id.merchant_id);
                // The id comes from the row's merchant_id TextView and is passed as a CharSequence
                // extra.
                intent.putExtra("merchantId",merchantId.getText());
                startActivity(intent);
            }
        });
    }

    // 初始化adapter
    private void setAdapter() {
        this.adapter = new MerchantListAdapter(getApplicationContext(),dataForShow);
        this.listView.setAdapter(this.adapter);
    }

    /**
     * 获取商户并设置商户列表
     */
    public synchronized void getMerchantAndRefresh(boolean isReLoad,String keyword) {
        // 已有一页在请求中
        if(!isReLoad && pending != null){
            // A next-page load is dropped while another is awaited; a reload always goes ahead and
            // supersedes it.
            return;
        }
        if(isReLoad){
            // 初始化
            this.init();
        }
        // Stops past the last page: with totalPage 3, a load for pageNo 4 returns without a
        // request. After init resets totalPage to 0, this check does not block.
        if(this.totalPage!=0&&this.pageNo>this.totalPage){
            return;
        }
        SharedPreferences locationModel = PrefsHelper.getPrefs(getApplicationContext(),"location");
        // Falls back to fixed coordinates when no location has been saved under these keys.
        String longitude = locationModel.getString("longitude","113.413938");
        String latitude = locationModel.getString("latitude","23.156322");
        // Requests ten merchants per page. The keyword is URL-encoded, so "a b&c" becomes
        // "a+b%26c" and cannot split the query.
        String serviceUrl = "/merchant-service/merchantAction/searchPage?pageSize=10&pageNo="+pageNo+"&lon="+longitude+"&lat="+latitude+"&keyword="+encodeKeyword(keyword);
        // The new Handler is stored in pending before the request is sent, and each handler checks
        // by identity that it is still the one awaited.
        HttpClient.getInstance().get(BuildConfig.SERVER_URL+serviceUrl, null, pending = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 重新加载之前发出的请求的响应
                if(this != pending){
                    // A newer request replaced this one, so its reply is ignored, including the
                    // list and spinner updates below.
                    return;
                }
                // Cleared before parsing, so the next page can be requested whatever this reply
                // contains.
                pending = null;
                // 数据集在响应到达时才清空，列表在此之前一直绑定着原有数据
                if(isReLoad){
                    // The clear comes before the status checks, so a failed reload shows an empty
                    // list.
                    dataForShow.clear();
                }
                if(msg.what == 1){
                    //得到响应
                    JSONObject resultObj = getResponseJson(msg);
                    // 判断结果是否异常
                    if(resultObj.getIntValue("code") == ApiStatus.SUCCESS.getCode()){
                        // 响应成功后才翻页，失败的页会再次请求
                        increasePageNo();
                        JSONObject data = getData(resultObj);
                        // With a totalCount of 0, totalPage keeps its value and nothing is added,
                        // though pageNo has already advanced.
                        if(getTotalCount(data) > 0){
                            setTotalPage(data);
                            List<Map<String,Object>> jsonList = getModelList(data);
                            addToDataSet(jsonList);
                        }
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(),resultObj.getString("msg"),Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER,0,500);
                        toast.show();
                    }
                } else {
                    // Any msg.what other than 1 is reported as a network error.
                    Toast toast = Toast.makeText(getApplicationContext(),ErrorCode.NET_ERROR.getDescription(),Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,500);
                    toast.show();
                }
                // Runs on every path of a current reply, so the spinner stops even after an error.
                refresh(isReLoad);
                stopRefreshing();
            }
        });
    }

    // 对关键字做URL编码，避免特殊字符破坏请求参数
    private static String encodeKeyword(String keyword) {
        if(keyword == null){
            // A null keyword stays null and becomes the text "null" when concatenated into the
            // URL.
            return null;
        }
        try {
            return URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw keyword if the encoding is not supported.
            return keyword;
        }
    }

    private Integer getTotalCount(JSONObject data) {
        return data.getInteger("totalCount");
    }

    private JSONObject getResponseJson(Message msg) {
        return (JSONObject) JSON.parse(msg.getData().getString("value"));
    }

    private void stopRefreshing() {
        if(swipeRefreshLayout!=null){
            swipeRefreshLayout.setRefreshing(false);
        }
    }
    private JSONObject getData(JSONObject resultObj) {
        return resultObj.getJSONObject("data");
    }

    private void setTotalPage(JSONObject data) {
        totalPage = data.getInteger("totalPage");
    }

    private List<Map<String,Object>> getModelList(JSONObject data) {
        // Serialises the list back to JSON text and parses it again, giving plain lists and maps
        // for the adapter.
        return (List<Map<String,Object>>)JSONArray.parse(((JSONArray) data.get("list")).toJSONString());
    }

    private void increasePageNo() {
        this.pageNo ++;
    }

    private void addToDataSet(List<Map<String,Object>> jsonList) {
        dataForShow.addAll(jsonList);
    }

    private void refresh(boolean isReLoad) {
        if(isReLoad){
            // A reload binds a new adapter over the same list, which also brings the list back to
            // its first row; a page load only notifies the existing adapter.
            this.adapter = new MerchantListAdapter(getApplicationContext(),dataForShow);
            this.listView.setAdapter(this.adapter);
            this.listView.setEnabled(true);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void init() {
        // Resets paging only; the old rows stay until the reload's reply clears them.
        pageNo = 1;
        totalPage = 0;
    }

    /**
     * 初始化关键字搜索list
     */
    private void initSuggestListView() {
        // Also called after every suggestion reply, binding a fresh adapter over the same list
        // each time.
        this.keyWordSuggestListView = (ListView) findViewById(R.id.suggest_list_view);
        this.keyWordSuggestListAdapter = new KeyWordSuggestListAdapter(getApplicationContext(),keyWordSuggestListForShow);
        this.keyWordSuggestListView.setAdapter(this.keyWordSuggestListAdapter);
        this.keyWordSuggestListView.setEnabled(true);
    }

    private void setSuggestOnItemClickListener() {
        this.keyWordSuggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView suggestItem = (TextView) view.findViewById(R.id.suggest_item);
                // setText fires the text watcher, which shows suggestions and sends a suggestion
                // request. setSuggestStatus then hides them again before the merchant reload.
                keywordEt.setText(suggestItem.getText());
                setSuggestStatus();
                getMerchantAndRefresh(true,keywordEt.getText().toString());
            }
        });
    }

    /**
     * 触发搜索
     */
    private void tickSearch(){
        // Runs on each text change and on focus gain, so every edit that leaves non-blank text
        // sends a suggestion request.
        String keywordTmp = keywordEt.getText().toString();
        if(StringUtils.isNotBlank(keywordTmp)){
            this.lineMerchantList.setVisibility(View.GONE);
            this.lineSearchSuggest.setVisibility(View.VISIBLE);
            this.searchSuggestList(keywordTmp);
        } else {
            this.lineMerchantList.setVisibility(View.VISIBLE);
            this.lineSearchSuggest.setVisibility(View.GONE);
            // Dropping suggestPending makes any suggestion reply still in flight be ignored.
            this.suggestPending = null;
            this.keyWordSuggestListForShow.clear();
        }
    }

    /**
     * 联想词
     */
    public void searchSuggestList(String keyword) {
        String serviceUrl = "/merchant-service/merchantAction/searchSuggestList?keyword="+encodeKeyword(keyword);
        // Each call replaces suggestPending. Typing "ab" sends requests for "a" and "ab", and the
        // reply for "a" is ignored whenever it arrives.
        HttpClient.getInstance().get(BuildConfig.SERVER_URL+serviceUrl, null, suggestPending = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(this != suggestPending){
                    return;
                }
                suggestPending = null;
                if(msg.what == 1){
                    //得到响应
                    JSONObject resultObj = getResponseJson(msg);
                    // 判断结果是否异常
                    if(resultObj.getIntValue("code") == ApiStatus.SUCCESS.getCode()){
                        JSONArray dataArray = resultObj.getJSONArray("data");
                        List<Map<String,Object>> jsonList = (List<Map<String,Object>>) JSONArray.parse(dataArray.toJSONString());
                        addToKeyWordSuggestSet(jsonList);
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(),resultObj.getString("msg"),Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER,0,500);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),ErrorCode.NET_ERROR.getDescription(),Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,500);
                    toast.show();
                }
                // Rebinds even after an error, which leaves the previous suggestions in place.
                refreshSuggestList();
            }
        });
    }

    private void addToKeyWordSuggestSet(List<Map<String, Object>> jsonList) {
        // Each reply replaces the suggestions instead of appending to them.
        keyWordSuggestListForShow.clear();
        keyWordSuggestListForShow.addAll(jsonList);
    }

    private void setKeywordTextChangedWatcher() {
        this.keywordEt.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tickSearch();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void refreshSuggestList() {
        this.initSuggestListView();
        keyWordSuggestListAdapter.notifyDataSetChanged();
    }
}
