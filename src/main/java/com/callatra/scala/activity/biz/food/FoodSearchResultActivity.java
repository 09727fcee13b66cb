/*
 * Shows food search results for the keyword extra and pages in more results when scrolled near the
 * end. Each search first saves the keyword to the food history in prefs, then asks
 * BenefitSearchLoader to fill the shared results list. Tapping a result opens that merchant's
 * detail screen. The back key finishes the screen while results are showing; otherwise it hides
 * the suggestion block and shows the results again.
 */
package com.callatra.scala.activity.biz.food;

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

public class FoodSearchResultActivity extends BaseActivity {
    private ListView resultList;
    private LinearLayout suggestLayout;
    private ImageView backButton;
    private SearchResultAdapter adapter;
    /**
     * Shared by the adapter and the loader.
     */
    private List<Map<String, Object>> results = new ArrayList<>();
    private String keyword;
    /**
     * Chooses how the back key behaves; it starts true, so back first finishes the screen.
     */
    private boolean showingResults = true;

    /**
     * The flag and the list's visibility are updated together so that onKeyDown matches what is on
     * screen.
     */
    private void setResultVisible(boolean showingResults, int visibility) {
        this.showingResults = showingResults;
        resultList.setVisibility(visibility);
    }

    private void setSuggestVisibility(int visibility) {
        suggestLayout.setVisibility(visibility);
    }

    private void setupItemClick() {
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent detail = new Intent(getApplicationContext(), FoodMerchantDetailActivity.class);
                TextView merchantId = (TextView) view.findViewById(R.id.merchant_id);
                // The tapped result's merchant id comes from a view in its row and is passed under
                // the key merchantId.
                detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                detail.putExtra("merchantId", merchantId.getText());
                startActivity(detail);
            }
        });
    }

    private void search() {
        // A missing or blank keyword leaves the screen empty, with nothing saved or loaded.
        if (StringUtils.isBlank(keyword))
            return;

        PrefsHelper.addKeyword(getApplicationContext(), String.valueOf(ServiceCategory.美食.getCode()), keyword);
        setResultVisible(true, View.VISIBLE);
        // True asks for the first page, and this activity is passed to the loader as well.
        BenefitSearchLoader.getInstance().searchBenefits(getApplicationContext(), this, true, adapter, results, keyword, ServiceCategory.美食.getCode());
    }

    private void setupScroll() {
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page when the list is scrolled near its end
                if (firstVisibleItem != 0
                        && (firstVisibleItem + visibleItemCount > totalItemCount - 2)) {
                    // False asks for the next page with the same keyword. Example: first 4, 9
                    // visible, 14 total gives 13 > 12, so a page is requested.
                    BenefitSearchLoader.getInstance().searchBenefits(getApplicationContext(), FoodSearchResultActivity.this, false, adapter, results, keyword, ServiceCategory.美食.getCode());
                }
            }
        });
    }

    private void setupBack() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setupAdapter() {
        adapter = new SearchResultAdapter(getApplicationContext(), results);
        resultList.setAdapter(adapter);
        // A null divider removes the lines between result rows.
        resultList.setDivider(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_search_result);
        resultList = (ListView) findViewById(R.id.search_result_list);
        suggestLayout = (LinearLayout) findViewById(R.id.line_search_suggest);
        backButton = (ImageView) findViewById(R.id.back);

        Intent intent = getIntent();
        keyword = intent.getStringExtra("keyword");

        // The adapter must exist before search() runs because the loader is handed it.
        setupAdapter();
        setupScroll();
        setupBack();
        setupItemClick();
        search();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (showingResults) {
                // While results are showing, back closes this screen and returns to the search
                // screen below it.
                finish();
            } else {
                setSuggestVisibility(View.GONE);
                setResultVisible(true, View.VISIBLE);
            }

            // Returning true consumes the back key so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
