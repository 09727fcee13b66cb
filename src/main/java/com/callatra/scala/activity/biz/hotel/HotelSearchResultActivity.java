/*
 * Search result screen that takes the keyword from the launching intent. It saves the keyword to
 * search history under this category's code and asks BenefitSearchLoader for results with the
 * refresh flag set, then asks for more as the list nears its end. Tapping a result opens the
 * merchant detail page by the row's merchant id. The back key either closes the screen or restores
 * the result list, depending on atRootLevel.
 */
package com.callatra.scala.activity.biz.hotel;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.enums.ServiceCategory;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.service.BenefitSearchLoader;
import com.callatra.scala.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HotelSearchResultActivity extends BaseActivity {

    private ListView resultList;

    /**
     * Shared between the adapter and every loader call; created before initAdapter so both see the
     * same instance.
     */
    private List<Map<String, Object>> resultData;

    private SearchResultAdapter resultAdapter;

    private LinearLayout suggestLayout;

    private ImageView backButton;

    private String keyword;

    /**
     * true makes the back key finish the screen; setResultVisible is the only place that changes
     * it.
     */
    private boolean atRootLevel = true;

    /**
     * 设置搜索结果可见
     */
    private void setResultVisible(boolean atRootLevel, int visibility) {
        this.atRootLevel = atRootLevel;
        this.resultList.setVisibility(visibility);
    }

    /**
     * 设置搜索提示可见
     */
    private void setSuggestVisibility(int visibility) {
        this.suggestLayout.setVisibility(visibility);
    }

    /**
     * doSearch runs last because it needs resultAdapter and the list view already set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_search_result);

        this.resultData = new ArrayList();
        this.resultList = findViewById(R.id.search_result_list);
        this.suggestLayout = findViewById(R.id.line_search_suggest);
        this.backButton = findViewById(R.id.back);

        // 接收传递过来的keyword查询条件
        this.keyword = getIntent().getStringExtra("keyword");

        // 初始化消费券搜索结果数据
        initAdapter();

        // 初始化消费券搜索结果数据滚动事件
        initScrollListener();

        // 初始化返回按钮点击事件
        initBackClick();

        // 初始化列表项点击事件
        initItemClick();

        // 执行搜索
        doSearch();
    }

    /**
     * 初始化列表项点击事件
     */
    private void initItemClick() {
        this.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // 跳转到商户详情页面
                Intent intent = new Intent(getApplicationContext(), HotelMerchantDetailActivity.class);
                TextView merchantId = view.findViewById(R.id.merchant_id);
                // FLAG_ACTIVITY_NEW_TASK asks the system to place the detail page in a task
                // matching its affinity rather than simply on top of this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("merchantId", merchantId.getText());
                startActivity(intent);
            }
        });
    }

    /**
     * 执行搜索
     */
    private void doSearch() {
        // A null or blank keyword is neither stored in history nor searched, which leaves the
        // result list empty.
        if (StringUtils.isBlank(keyword)) return;

        // Stored under the same category code key that HotelSearchActivity reads and clears.
        PrefsHelper.addKeyword(getApplicationContext(), String.valueOf(ServiceCategory.酒店民宿.getCode()), keyword);

        // 查询后显示查询结果列表
        setResultVisible(true, View.VISIBLE);

        // true asks the loader for a fresh search; the scroll listener passes false for later
        // pages.
        BenefitSearchLoader.getInstance().searchBenefits(getApplicationContext(), this, true, resultAdapter, resultData, keyword, ServiceCategory.酒店民宿.getCode());
    }

    /**
     * 初始化消费券搜索结果数据滚动事件
     */
    private void initScrollListener() {
        this.resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Same two-rows-from-the-end trigger as the other lists, and inactive while the
                // first row is at the top.
                if (firstVisibleItem != 0) {
                    if ((firstVisibleItem + visibleItemCount) > (totalItemCount - 2)) {
                        BenefitSearchLoader.getInstance().searchBenefits(getApplicationContext(), HotelSearchResultActivity.this, false, resultAdapter, resultData, keyword, ServiceCategory.酒店民宿.getCode());
                    }
                }
            }
        });
    }

    /**
     * 初始化返回按钮点击事件
     */
    private void initBackClick() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 初始化消费券搜索结果数据
     */
    private void initAdapter() {
        this.resultAdapter = new SearchResultAdapter(getApplicationContext(), resultData);

        this.resultList.setAdapter(resultAdapter);
        //去掉分割线
        this.resultList.setDivider(null);
    }

    /**
     * Back is consumed here: at root level the screen finishes; otherwise the suggestion panel is
     * hidden and the results shown, which also sets root level so the next back press finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (atRootLevel) {
                finish();
            } else {
                setSuggestVisibility(View.GONE);
                setResultVisible(true, View.VISIBLE);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
