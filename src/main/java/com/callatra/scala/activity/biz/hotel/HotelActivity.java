/*
 * Screen listing merchants of the 酒店民宿 service category, with pull-to-refresh, endless scrolling
 * and a search box. onCreate binds the views, wires the listeners and then loads data. Every load
 * goes through loadData, which hands the adapter, the refresh layout and the shared hotelList to
 * MerchantSearchLoader. A refresh first builds a fresh adapter over the same list. Tapping a row
 * opens the merchant detail page, and tapping the search box opens HotelSearchActivity.
 */
package com.callatra.scala.activity.biz.hotel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.enums.ServiceCategory;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.service.MerchantSearchLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotelActivity extends BaseActivity {

    private ListView listView;

    private MerchantListAdapter adapter;

    /**
     * One list instance lives for the whole activity; every new adapter is built over it and it is
     * passed to the loader on each load.
     */
    private List<Map<String, Object>> hotelList;

    private EditText searchEditText;

    private LinearLayout backButton;

    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel);

        this.hotelList = new ArrayList();

        this.listView = findViewById(R.id.list_view);
        this.refreshLayout = findViewById(R.id.home_refresh_layout);
        this.searchEditText = findViewById(R.id.search_editText);
        this.backButton = findViewById(R.id.back);

        // 初始化列表数据
        initAdapter();

        // 初始化搜索框点击事件
        initSearchClick();

        // 初始化列表列表项点击事件
        initItemClick();

        // 初始化列表滚动事件
        initScrollListener();

        // 初始化下拉刷新事件
        initRefresh();

        // 初始化后退按钮点击
        initBackButton();

        // 加载数据
        loadData(true);
    }

    /**
     * With refresh true the adapter is rebuilt and reattached before the loader runs; false, used
     * by the scroll listener near the end of the list, keeps the current adapter. The flag is also
     * passed on to the loader.
     */
    private void loadData(boolean refresh) {
        if (refresh) {
            initAdapter();
        }
        MerchantSearchLoader.getInstance().searchMerchants(getApplicationContext(), refresh, adapter, refreshLayout, hotelList, ServiceCategory.酒店民宿.getCode());
    }

    /**
     * 初始化后退按钮点击事件
     */
    private void initBackButton() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 初始化搜索框点击事件
     */
    private void initSearchClick() {
        this.searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到搜索页面
                Intent intent = new Intent(getApplicationContext(), HotelSearchActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化下拉刷新
     */
    private void initRefresh() {
        this.refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadData(true);
            }
        });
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
                // No page is requested while the first row is at the top, so paging starts only
                // once the user has scrolled past it.
                if (firstVisibleItem != 0) {
                    // The next page loads once the last visible row is within two of the end. For
                    // example, firstVisibleItem 5 with 8 visible and 14 in total gives 13 > 12;
                    // with 20 in total, 13 > 18 is false.
                    if ((firstVisibleItem + visibleItemCount) > (totalItemCount - 2)) {
                        loadData(false);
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
                // 跳转到商户详情页面
                Intent intent = new Intent(getApplicationContext(), HotelMerchantDetailActivity.class);
                // The id comes from the tapped row's merchant_id text view, not from hotelList, so
                // the row layout must contain that view.
                TextView merchantId = view.findViewById(R.id.merchant_id);
                intent.putExtra("merchantId", merchantId.getText());
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化列表数据
     */
    private void initAdapter() {
        // Built over the shared hotelList; setting it on the ListView replaces any earlier
        // adapter.
        this.adapter = new MerchantListAdapter(getApplicationContext(), hotelList);

        this.listView.setAdapter(adapter);
        this.listView.setEnabled(true);
    }
}
