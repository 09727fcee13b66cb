/*
 * Merchant detail screen that lists a merchant's benefits. The merchant id comes from the
 * launching intent; MerchantDetailLoader loads the first data, and the scroll listener asks
 * BenefitPageLoader for more as the end of the list nears. A benefit opens either by tapping its
 * row or by its booking button inside BenefitListAdapter. Both start HotelBenefitDetailActivity
 * for a result with the same request code.
 */
package com.callatra.scala.activity.biz.hotel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.enums.ServiceCategory;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.service.BenefitPageLoader;
import com.callatra.scala.service.MerchantDetailLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotelMerchantDetailActivity extends BaseActivity {

    private ListView listView;

    private BenefitListAdapter benefitAdapter;

    /**
     * Shared by the adapter and both loaders; created before initAdapter so the adapter is built
     * over this same instance.
     */
    private List<Map<String, Object>> benefitList;

    private String merchantId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_merchant_detail);

        this.benefitList = new ArrayList();
        this.merchantId = getIntent().getStringExtra("merchantId");
        this.listView = findViewById(R.id.list_view);

        // 初始化列表项点击事件
        initItemClick();

        // 初始化列表滚动事件
        initScrollListener();

        // 初始化消费券列表数据
        initAdapter();

        // 加载商户信息
        MerchantDetailLoader.getInstance().loadDetail(getApplicationContext(), this, benefitAdapter, benefitList, ServiceCategory.酒店民宿.getCode(), merchantId);
    }

    /**
     * 初始化列表滚动事件
     */
    private void initScrollListener() {
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Same trigger as the merchant list: no load while the top row is first visible,
                // then one each time the last visible row is within two of the end.
                if (firstVisibleItem != 0) {
                    if ((firstVisibleItem + visibleItemCount) > (totalItemCount - 2)) {
                        BenefitPageLoader.getInstance().loadPage(getApplicationContext(), false, benefitAdapter, benefitList, ServiceCategory.酒店民宿.getCode(), merchantId);
                    }
                }
            }
        });
    }

    /**
     * 初始化列表项点击事件
     */
    private void initItemClick() {
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // 跳转到消费券详情页面
                Intent intent = new Intent(getApplicationContext(), HotelBenefitDetailActivity.class);
                // The benefit id is read from the row's benefit_id text view, which
                // BenefitListAdapter fills from the map's id.
                TextView benefitId = view.findViewById(R.id.benefit_id);
                intent.putExtra("benefitId", benefitId.getText());
                intent.putExtra("merchantId", merchantId);
                startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());
            }
        });
    }

    /**
     * 初始化消费券列表数据
     */
    private void initAdapter() {
        // Passing this activity lets the adapter's booking button start the detail page for a
        // result here.
        this.benefitAdapter = new BenefitListAdapter(getApplicationContext(), this, benefitList);
        this.listView.setAdapter(benefitAdapter);
        this.listView.setEnabled(true);
    }
}
