/*
 * Shows search results for a keyword passed in the launching Intent, limited to the 电影演出 service
 * category. onCreate looks up the views, binds SearchResultAdapter to resultData, attaches the
 * scroll, back and item listeners, and only then loads the first page. Every search call hands
 * BenefitSearchLoader the same adapter and resultData list, with true for the first page and false
 * for later pages from scrolling. A click on a row opens the merchant detail screen. The back key
 * either closes the screen or brings back the result list, depending on listVisible.
 */
package com.callatra.scala.activity.biz.movie;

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

public class MovieSearchResultActivity extends BaseActivity {

    private ListView resultList;
    private SearchResultAdapter adapter;
    private List<Map<String, Object>> resultData = new ArrayList<>();
    private String keyword;
    private ImageView backButton;
    private LinearLayout suggestLayout;
    /**
     * Decides what the back key does in onKeyDown; it starts true, and setListVisible keeps it in
     * step with the list's visibility.
     */
    private boolean listVisible = true;

    // 设置列表区域显示和隐藏
    private void setListVisible(boolean listVisible, int visibility) {
        this.listVisible = listVisible;
        resultList.setVisibility(visibility);
    }

    // 设置搜索建议区域显示和隐藏
    private void setSuggestVisible(int visible) {
        suggestLayout.setVisibility(visible);
    }

    // 绑定列表项点击事件
    private void bindItemClick() {
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), MovieMerchantDetailActivity.class);
                // The merchant id is read from the clicked row's merchant_id TextView rather than
                // from resultData. Both merchant header rows and benefit rows from
                // SearchResultAdapter have this view.
                TextView merchantId = (TextView)view.findViewById(R.id.merchant_id);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // getText returns a CharSequence, so the extra is stored as a CharSequence.
                intent.putExtra("merchantId", merchantId.getText());
                startActivity(intent);
            }
        });
    }

    // 加载首页搜索结果
    private void loadFirstPage() {
        // A null, empty or whitespace-only keyword skips both saving the keyword and searching.
        if(StringUtils.isBlank(keyword)) {
            return;
        }

        // The keyword is saved under the category code before the search is sent.
        PrefsHelper.addKeyword(getApplicationContext(), String.valueOf(ServiceCategory.电影演出.getCode()), keyword);
        setListVisible(true, View.VISIBLE);
        BenefitSearchLoader.getInstance()
                .searchBenefits(getApplicationContext(), this,
                        true,
                        adapter,
                        resultData,
                        keyword,
                        ServiceCategory.电影演出.getCode());
    }

    // 绑定滚动监听(滚动到底部附近时加载更多)
    private void bindScrollListener() {
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll also fires at the top without any scrolling, for example right after
                // layout. Returning here keeps a short list that fits on screen from asking for
                // more pages.
                if (firstVisibleItem == 0) {
                    return;
                }
                // Example: with 20 items, a first visible item of 15 and 4 visible items, 19 > 18,
                // so the next page is requested. onScroll can fire many times while this stays
                // true.
                if ((firstVisibleItem + visibleItemCount) > (totalItemCount - 2)) {
                    BenefitSearchLoader.getInstance()
                            .searchBenefits(getApplicationContext(), MovieSearchResultActivity.this,
                                    false, adapter,
                                    resultData,
                                    keyword,
                                    ServiceCategory.电影演出.getCode());

                }
            }
        });
    }

    // 绑定回退按钮
    private void bindBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    // 初始化适配器
    private void initAdapter() {
        // The application context is used only for the adapter's inflater; the adapter reads
        // resultData directly.
        adapter = new SearchResultAdapter(getApplicationContext(), resultData);
        resultList.setAdapter(adapter);
        resultList.setDivider(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_search_result);
        resultList = (ListView)findViewById(R.id.search_result_list);
        suggestLayout = (LinearLayout)findViewById(R.id.line_search_suggest);
        backButton = (ImageView)findViewById(R.id.back);
        // May be null when the Intent has no keyword; loadFirstPage then does nothing.
        keyword = getIntent().getStringExtra("keyword");
        initAdapter();
        bindScrollListener();
        bindBackButton();
        bindItemClick();
        // Runs last so the adapter and listeners are in place when results arrive.
        loadFirstPage();
    }

    // 按键按下事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the list is shown, back closes the screen. Otherwise back hides the suggestion
            // area, shows the list again and consumes the key.
            if (listVisible) {
                finish();
                return true;
            }
            setSuggestVisible(View.GONE);
            setListVisible(true, View.VISIBLE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
