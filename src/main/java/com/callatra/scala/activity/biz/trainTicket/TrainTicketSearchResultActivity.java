/*
 * Runs a keyword search over 火车票机票 benefits and lists the results with endless scrolling. On
 * creation the keyword from the intent is saved to the search history in PrefsHelper, under the
 * category-code key that TrainTicketSearchActivity reads. BenefitSearchLoader then loads the first
 * page, and scrolling near the end asks it for more with refresh false. Tapping a result opens
 * TrainTicketMerchantDetailActivity with that row's merchant id. The back key either closes the
 * screen or, when results are not showing, hides the suggestion layout and brings the results
 * back.
 */
package com.callatra.scala.activity.biz.trainTicket;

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
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.enums.ServiceCategory;
import com.callatra.scala.service.BenefitSearchLoader;
import com.callatra.scala.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TrainTicketSearchResultActivity extends BaseActivity {

    private ListView resultList;

    private LinearLayout suggestLayout;

    private SearchResultAdapter adapter;

    private ImageView backButton;

    /**
     * Shared with the adapter and handed to BenefitSearchLoader for the first and later pages.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    private String keyword;

    /**
     * Tracks whether the result list is the visible view; the back key reads it to choose between
     * finishing and restoring results.
     */
    private boolean showingResults = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_train_ticket_search_result);

        resultList = (ListView) findViewById(R.id.search_result_list);

        suggestLayout = (LinearLayout) findViewById(R.id.line_search_suggest);

        backButton = (ImageView) findViewById(R.id.back);

        keyword = TrainTicketSearchResultActivity.this.getIntent().getStringExtra("keyword");

        setupAdapter();

        setupScroll();

        setupBack();

        setupItemClick();

        search();

    }


    private void setupItemClick() {

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {

                Intent intent = new Intent(getApplicationContext(), TrainTicketMerchantDetailActivity.class);

                TextView merchantIdText = (TextView) view.findViewById(R.id.merchant_id);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("merchantId", merchantIdText.getText());

                startActivity(intent);

            }

        });

    }

    private void search() {

        // Blank keyword: nothing is saved or loaded and the list stays empty.
        if (StringUtils.isBlank(keyword)) {

            return;

        }

        // Saved before loading, so a search that returns nothing still enters the history.
        PrefsHelper.addKeyword(getApplicationContext(), String.valueOf(ServiceCategory.火车票机票.getCode()), keyword);

        setResultVisibility(true, View.VISIBLE);

        // true: first page, passing this activity along with the adapter and items.
        BenefitSearchLoader.getInstance().searchBenefits(getApplicationContext(), this, true, adapter, items, keyword, ServiceCategory.火车票机票.getCode());

    }

    /**
     * Keeps showingResults and the list's visibility changing together; call this rather than
     * setting either alone.
     */
    private void setResultVisibility(boolean show, int visibility) {

        showingResults = show;

        resultList.setVisibility(visibility);

    }

    private void setSuggestVisibility(int visibility) {

        suggestLayout.setVisibility(visibility);

    }

    private void setupScroll() {

        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Near-end paging as on the other lists: skipped while the first row is visible;
                // for first 10, visible 6, total 17 the sum 16 exceeds 15 and the next page is
                // requested with the same keyword.
                if (firstVisibleItem == 0) {
                    return;
                }

                if (firstVisibleItem + visibleItemCount > totalItemCount - 2) {

                    BenefitSearchLoader.getInstance().searchBenefits(getApplicationContext(), TrainTicketSearchResultActivity.this, false, adapter, items, keyword, ServiceCategory.火车票机票.getCode());

                }

            }

        });

    }

    private void setupBack() {

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }

        });

    }

    private void setupAdapter() {

        adapter = new SearchResultAdapter(getApplicationContext(), items);

        resultList.setAdapter(adapter);

        // A null divider removes the lines between result rows.
        resultList.setDivider(null);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed here in both states; other keys fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (showingResults) {

                finish();

                return true;

            } else {

                // Not on results: hide suggestions and show the list again instead of leaving.
                setSuggestVisibility(View.GONE);

                setResultVisibility(true, View.VISIBLE);

                return true;

            }

        }

        return super.onKeyDown(keyCode, event);

    }

}
