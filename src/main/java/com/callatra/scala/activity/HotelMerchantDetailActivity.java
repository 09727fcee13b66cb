/*
 * Shows a merchant's details and a paged, scroll-loaded list of its hotel benefits, and opens a
 * benefit detail screen when a row is tapped. onCreate wires the adapter and listeners and then
 * calls getMerchantDetail, whose successful reply fills the header and triggers getBenefit(true)
 * for the first page. Later pages come from getBenefit(false) when the list is scrolled near its
 * end. pageNo, totalPage and pending are shared state: pending marks the request whose reply is
 * awaited, so only one page loads at a time and replies to requests superseded by a reload are
 * dropped. Each accepted reply appends rows and refreshes the list.
 */
package com.callatra.scala.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.R;
import com.callatra.scala.activity.biz.hotel.HotelBenefitDetailActivity;
import com.callatra.scala.adapter.HotelBenefitListAdapter;
import com.callatra.scala.enums.ServiceCategory;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.ImageLoader;
import com.wega.library.loadingDialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotelMerchantDetailActivity extends AppCompatActivity {

    private String merchantId;
    private HotelBenefitListAdapter benefitListAdapter;
    private List<Map<String,Object>> benefitListForShow = new ArrayList<Map<String,Object>>();
    /**
     * Next page to request; starts at 1 and advances only on a successful reply.
     */
    private int pageNo = 1; // 当前页码
    /**
     * Zero means the page count is not yet known, which turns off the end-of-list check in
     * getBenefit.
     */
    private int totalPage = 0; // 总代金券页数
    /**
     * Handler of the in-flight page request, or null when no reply is awaited.
     */
    private Handler pending; // 列表等待其响应的请求
    private ListView benefitListView;
    /**
     * Static, so the phone from the latest successful detail load is shared by every instance of
     * this activity.
     */
    private static String merchantPhone;
    private LinearLayout contactMerchant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_merchant_detail);
        merchantId = this.getIntent().getStringExtra("merchantId");
        contactMerchant = (LinearLayout) findViewById(R.id.line_contract_merchant);
        // Must be found before initBenefitAdapter and the listener setup, which all use it.
        benefitListView = (ListView) findViewById(R.id.list_view);
        // 隐藏顶部标题块
        getSupportActionBar().hide();
        // 设置只能竖屏显示
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 创建adapter
        initBenefitAdapter();
        // 绑定结果列表的点击事件
        setOnItemClickListener();
        setOnScrollListener();
        // 显示商家详情
        getMerchantDetail();
    }

    private void setOnScrollListener(){
        benefitListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 滚动至接近列表底部时加载下一页
                if(firstVisibleItem != 0 && (firstVisibleItem + visibleItemCount) > (totalItemCount -2)){
                    // getBenefit(false) returns early while a page is pending, so a burst of
                    // scroll events sends at most one request.
                    getBenefit(false);
                }
            }
        });
    }

    private void getMerchantDetail(){
        final LoadingDialog loadingDialog=new LoadingDialog(this);
        loadingDialog.loading();
        String param = "/merchant-service/merchantAction/getDetail?id="+merchantId;
        HttpClient.getInstance().get("http://203.0.113.10:8100/gateway"+param,null,new Handler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Failures while cancelling are ignored so the reply is still handled.
                    loadingDialog.cancel();
                } catch (Exception e) {
                }
                //返回执行成功
                if (msg.what==1) {
                    JSONObject jsonObject = getResponseJson(msg);
                    // 响应状态码为成功则代表正常返回
                    if(jsonObject.getIntValue("code")==
                            ApiStatus.SUCCESS.getCode()){
                        // The benefit list is requested only after this success path; an error or
                        // network failure here leaves the list empty.
                        JSONObject merchantDetail = jsonObject.getJSONObject("data");
                        // 添加商家图标
                        ImageView imageView = (ImageView) HotelMerchantDetailActivity.this.
                                findViewById(R.id.image);
                        ImageLoader.display(merchantDetail.getString("icon"), imageView);
                        // 添加商家名称
                        TextView merchantNameView = (TextView) HotelMerchantDetailActivity.this.
                                findViewById(R.id.detail_merchantName);
                        merchantNameView.setText(merchantDetail.getString("name"));

                        // 添加商家位置
                        TextView locationView = (TextView) HotelMerchantDetailActivity.this.
                                findViewById(R.id.address_detail);
                        locationView.setText(merchantDetail.getString("addressDetail"));
                        merchantPhone = merchantDetail.getString("phone");

                        // 查看代金券列表
                        getBenefit(true);

                    }else{
                        // 提示查询失败（提示code对应的描述信息）
                        Toast toast = Toast.makeText(getApplicationContext(),
                                jsonObject.getString("msg"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 500);
                        toast.show();
                    }
                    // 返回执行失败
                } else {
                    // 提示网络异常
                    Toast toast = Toast.makeText(getApplicationContext(),
                            ErrorCode.NET_ERROR.getDescription(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 500);
                    toast.show();
                }
            }
        });
    }

    // 查看代金券列表，方法用synchronized关键字修饰
    public synchronized void getBenefit(boolean isReLoad){
        // 已有一页在请求中
        if(!isReLoad && pending != null){
            // A scroll-triggered call is ignored while another page is awaited; a reload always
            // goes ahead.
            return;
        }
        if(isReLoad){
            // Resets pageNo, totalPage and the rows before the first page is requested again.
            init();
        }
        // 当页码数大于总页数，代表已经加载完毕
        if(totalPage != 0 && pageNo > totalPage){
            // Once the last page is loaded no request is sent; e.g. with totalPage 3, three
            // successful replies leave pageNo at 4, which stops here.
            return;
        }
        String param = "/benefit-service/benefitAction/getPage?merchantId="+merchantId+
                "&pageSize=10&pageNo="+pageNo+"&classify1="+ServiceCategory.酒店民宿.getCode();
        // Assigning pending in the call means a reload replaces the awaited handler, so the older
        // handler's reply fails the identity check below.
        HttpClient.getInstance().get("http://203.0.113.10:8100/gateway"+param,null,pending = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // 重新加载之前发出的请求的响应
                if(this != pending){
                    // A reply from a request superseded by a reload is discarded without touching
                    // state or the list.
                    return;
                }
                // Cleared before processing so the next scroll can request a page, even when this
                // reply is an error.
                pending = null;
                //返回执行成功
                if (msg.what==1) {
                    JSONObject jsonObject = getResponseJson(msg);
                    // 响应状态码为成功则代表正常返回
                    if(jsonObject.getIntValue("code")==
                            ApiStatus.SUCCESS.getCode()){
                        // 响应成功后才翻页，失败的页会再次请求
                        increasePageNo();
                        // Only a reply with totalCount above zero sets totalPage and adds rows; an
                        // empty result leaves totalPage at 0.
                        JSONObject data = jsonObject.getJSONObject("data");
                        // 查询有记录的情况
                        if(getTotalCount(data) > 0 ){
                            // 设置至总页数，避免重复查询
                            setTotalPage(data);
                            // 存放至adapter的数据集
                            List<Map<String,Object>> modelList = getModelList(data);
                            // New rows are appended after those already loaded, keeping page
                            // order.
                            addToBenefitSet(modelList);
                        }
                    }else{
                        // 提示查询失败（提示code对应的描述信息）
                        Toast toast = Toast.makeText(getApplicationContext(),
                                jsonObject.getString("msg"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 500);
                        toast.show();
                    }
                    // 返回执行失败
                } else {
                    // 提示网络异常
                    Toast toast = Toast.makeText(getApplicationContext(),
                            ErrorCode.NET_ERROR.getDescription(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 500);
                    toast.show();
                }
                // The list is refreshed after every accepted reply, success or failure; on a
                // reload this attaches a fresh adapter and enables the list.
                refreshBenefitList(isReLoad);
            }
        });
    }

    // 获取列表的总记录数
    private Integer getTotalCount(JSONObject jsonObject) {
        // Returns the boxed value, and the > 0 comparison unboxes it, so the data must carry
        // totalCount.
        return jsonObject.getInteger("totalCount");
    }

    // 设置最大页码数
    private void setTotalPage(JSONObject jsonObject){
        // Unboxed into the int field, so the data must carry totalPage whenever totalCount is
        // positive.
        totalPage = jsonObject.getInteger("totalPage");
    }

    // 当前页码递增
    private void increasePageNo(){
        pageNo++;
    }

    // 初始化数据集和页码数
    private void init(){
        pageNo = 1;
        totalPage = 0;
        // 初始化数据集，否则刷新查询条件后列表仍显示上次的查询结果
        benefitListForShow.clear();
        // Notifying right away empties the visible list before the new first page arrives.
        benefitListAdapter.notifyDataSetChanged();
    }

    // 初始化adapter
    private void initBenefitAdapter() {
        // The adapter is bound to benefitListForShow itself, so later appends and clears reach it
        // through notifyDataSetChanged.
        benefitListAdapter = new HotelBenefitListAdapter(this.getApplicationContext(),this,benefitListForShow);
        benefitListView.setAdapter(benefitListAdapter);
    }

    // 设置查询结果列表的点击事件
    private void setOnItemClickListener(){
        // 点击一条查询结果列表的被点击事件，用于跳转到代金券详情页面
        benefitListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), HotelBenefitDetailActivity.class);
                // The id comes from the tapped row's benefit_id TextView, so each row layout must
                // contain that view; its text is passed as a CharSequence extra.
                TextView benefitIdView = (TextView) view.findViewById(R.id.benefit_id);
                intent.putExtra("benefitId", benefitIdView.getText());
                intent.putExtra("merchantId", merchantId);
                // Opens the benefit detail activity imported from the biz.hotel package for a
                // result, with the bizHaveResultCode request code.
                HotelMerchantDetailActivity.this.startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());
            }
        });
    }

    // 添加至数据集
    private void addToBenefitSet(List<Map<String,Object>> modelList) {
        // Appends, never replaces; only init clears the rows.
        benefitListForShow.addAll(modelList);
    }

    // 获取对应json对象的数据集
    private List<Map<String, Object>> getModelList(JSONObject data) {
        // Same round trip through JSON text as the benefit detail list; the data must contain
        // list.
        JSONArray jsonArray = (JSONArray) data.get("list");
        return (List) JSONArray.parse(jsonArray.toJSONString());
    }

    // 获取响应数据的json对象
    private JSONObject getResponseJson(Message msg) {
        // The response text is read from the "value" key of the message's Bundle and must be a
        // JSON object.
        String json = msg.getData().getString("value");
        return (JSONObject) JSON.parse(json);
    }

    // 刷新查询结果列表
    private void refreshBenefitList(boolean isReLoad) {
        if (isReLoad) {
            // On reload the list view is looked up again and a new adapter is attached over the
            // same row list before the list is enabled.
            benefitListView = (ListView) HotelMerchantDetailActivity.this.findViewById(R.id.list_view);
            benefitListAdapter = new HotelBenefitListAdapter(getApplicationContext(), this, benefitListForShow);
            benefitListView.setAdapter(benefitListAdapter);
            benefitListView.setEnabled(true);
        } else {
            // Page appends reuse the existing adapter and only notify it.
            benefitListAdapter.notifyDataSetChanged();
        }
    }

}
