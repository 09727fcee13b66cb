/*
 * Shows benefit search results for the keyword passed in the "keyword" extra, with the same
 * live-suggestion box as the search screen and paging on scroll. onCreate, the search button, a
 * suggestion tap and scrolling near the end all call BenefitSearchLoader with the shared results
 * list and resultAdapter. Typing swaps the result list for the suggestion panel, and atSearchRoot
 * records which of the two is shown. The back key uses that flag to either close the screen or
 * return to the results. Tapping a result opens the detail screen chosen by the category code
 * stored in the row.
 */
package com.callatra.scala.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.enums.ServiceCategory;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.activity.biz.food.FoodMerchantDetailActivity;
import com.callatra.scala.activity.biz.hotel.HotelMerchantDetailActivity;
import com.callatra.scala.activity.biz.movie.MovieMerchantDetailActivity;
import com.callatra.scala.activity.biz.topUp.TopUpActivity;
import com.callatra.scala.activity.biz.trainTicket.TrainTicketMerchantDetailActivity;
import com.callatra.scala.activity.adapter.KeywordAdapter;
import com.callatra.scala.service.BenefitSearchLoader;
import com.callatra.scala.service.SearchSuggestLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SearchResultActivity extends BaseActivity {

    private ListView resultList;
    private SearchResultAdapter resultAdapter;
    /**
     * Shared with resultAdapter and passed to every searchBenefits call.
     */
    private List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

    private TextView searchButton;
    /**
     * Kept in step with the input by updateSuggestions on each text change or focus gain. The
     * search button and scroll paging search with this field, not with the input's text.
     */
    private String keyword;
    private ListView suggestListView;
    private List<Map<String, Object>> suggestions = new ArrayList<Map<String, Object>>();
    private EditText keywordInput;
    private ImageView backButton;
    private KeywordAdapter suggestAdapter;
    private LinearLayout suggestLayout;
    /**
     * True while the result list is shown, false while suggestions cover it; onKeyDown reads it.
     */
    private boolean atSearchRoot = true;

    /**
     * Sets the flag and the list visibility together so they stay matched; every caller passes
     * (true, VISIBLE) or (false, GONE).
     */
    private void setResultListState(boolean atSearchRoot, int visibility) {
        this.atSearchRoot = atSearchRoot;
        resultList.setVisibility(visibility);
    }

    private void setSuggestLayoutVisibility(int visibility) {
        suggestLayout.setVisibility(visibility);
    }

    private void initResultClick() {
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row's biz text must hold a number. It is parsed, then compared with each of
                // the five category codes in turn, and a code matching none of them leaves clazz
                // null.
                long biz = Long.parseLong(((TextView) view.findViewById(R.id.biz))
                        .getText()
                        .toString());
                Class<?> clazz = null;

                if (ServiceCategory.手机充值.getCode() == biz) {
                    clazz = TopUpActivity.class;
                }

                if (ServiceCategory.美食.getCode() == biz) {
                    clazz = FoodMerchantDetailActivity.class;
                }

                if (ServiceCategory.酒店民宿.getCode() == biz) {
                    clazz = HotelMerchantDetailActivity.class;
                }

                if (ServiceCategory.电影演出.getCode() == biz) {
                    clazz = MovieMerchantDetailActivity.class;
                }

                if (ServiceCategory.火车票机票.getCode() == biz) {
                    clazz = TrainTicketMerchantDetailActivity.class;
                }

                Intent intent = new Intent(getApplicationContext(), clazz);
                TextView merchantIdText = (TextView) view.findViewById(R.id.merchant_id);

                // 从ApplicationContext启动Activity，需要新任务标志
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // getText returns a CharSequence, so merchantId travels as a CharSequence extra
                // copied from the row's merchant_id view.
                intent.putExtra("merchantId", merchantIdText.getText());
                startActivity(intent);
            }
        });
    }

    private void initKeywordFocusListener() {

        keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus, for example from a tap after resetKeywordFocus, shows suggestions
                // again for the current text.
                if (hasFocus) {
                    updateSuggestions();
                }

            }// onFocusChange
        });

    }

    private void initSearchButton() {

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // StringUtils.isBlank treats null as blank, so a start without the extra also
                // makes this button do nothing.
                if (StringUtils.isBlank(keyword)) {
                    return;
                }

                // Focus leaves the input and suggestions hide before the result list shows and a
                // fresh search, flagged true, is sent.
                resetKeywordFocus();
                setResultListState(true, View.VISIBLE);

                // load search result
                BenefitSearchLoader.getInstance().searchBenefits(getApplicationContext(),
                        SearchResultActivity.this, true, resultAdapter, results, keyword, null);

            }
        });

    }

    /**
     * setFocusable(false) makes the input drop its focus. setFocusableInTouchMode(true) lets a
     * later tap focus it again and so fire the focus listener.
     */
    private void resetKeywordFocus() {
        keywordInput.setFocusable(false);
        keywordInput.setFocusableInTouchMode(true);
        setSuggestLayoutVisibility(View.GONE);
    }

    private void initScrollLoading() {

        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Skips the top of the list and asks for more once the visible rows reach the last
                // two. With first 5, visible 6 and total 12, the sum 11 exceeds 10, so a page load
                // flagged false is sent. With total 20 nothing is sent.
                if (0 != firstVisibleItem
                        && firstVisibleItem + visibleItemCount > totalItemCount - 2) {
                    // load search result
                    BenefitSearchLoader.getInstance().searchBenefits(getApplicationContext(),
                            SearchResultActivity.this, false, resultAdapter, results, keyword, null);
                }
            }
        });

    }

    private void initBackButton() {

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void setupResultAdapter() {
        resultAdapter = new SearchResultAdapter(getApplicationContext(), results);
        resultList.setAdapter(resultAdapter);
        resultList.setDivider(null);// 屏蔽分隔效果
    }

    /**
     * Rebuilt on each update so the adapter gets the current keyword, while suggestions stays the
     * same list instance.
     */
    private void setupSuggestAdapter() {
        suggestAdapter = new KeywordAdapter(getApplicationContext(), suggestions, keyword);
        suggestListView.setAdapter(suggestAdapter);
        suggestListView.setEnabled(true);
    }

    private void initSuggestItemClick() {

        suggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView text = (TextView) view.findViewById(R.id.suggest_item);
                // setText fires the text watcher, which shows suggestions and hides results. The
                // resetKeywordFocus and setResultListState calls that follow then undo that, so
                // the order matters.
                keyword = text.getText().toString();
                keywordInput.setText(keyword);

                resetKeywordFocus();
                setResultListState(true, View.VISIBLE);

                // load search result
                BenefitSearchLoader.getInstance().searchBenefits(getApplicationContext(),
                        SearchResultActivity.this, true, resultAdapter, results, keyword, null);
            }
        });

    }

    private void updateSuggestions() {

        // Non-blank text hides the results behind the suggestion panel and loads suggestions into
        // the shared list. Blank text empties that list and brings the results back.
        keyword = keywordInput.getText().toString();

        if (StringUtils.isNotBlank(keyword)) {
            setSuggestLayoutVisibility(View.VISIBLE);
            setResultListState(false, View.GONE);

            setupSuggestAdapter();

            SearchSuggestLoader.getInstance().loadSuggestions(getApplicationContext(),
                    suggestAdapter, suggestions, keyword, null);

        } else {
            setSuggestLayoutVisibility(View.GONE);
            suggestions.clear();
            setResultListState(true, View.VISIBLE);
        }

    }

    private void initTextWatcher() {

        keywordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSuggestions();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        resultList = (ListView) findViewById(R.id.search_result_list);
        suggestLayout = (LinearLayout) findViewById(R.id.line_search_suggest);
        keywordInput = (EditText) findViewById(R.id.search_keyword);
        keyword = getIntent().getStringExtra("keyword");
        // Filled before initTextWatcher runs, so setting the text here does not open suggestions.
        keywordInput.setText(keyword);

        searchButton = (TextView) findViewById(R.id.search_button);
        backButton = (ImageView) findViewById(R.id.back);
        suggestListView = (ListView) findViewById(R.id.suggest_list_view);

        setupResultAdapter();

        initScrollLoading();

        initKeywordFocusListener();
        initTextWatcher();
        initSearchButton();
        initSuggestItemClick();
        initResultClick();
        initBackButton();

        // The first search is sent only after every listener is set, flagged true like the other
        // fresh searches.
        BenefitSearchLoader.getInstance().searchBenefits(getApplicationContext(),
                SearchResultActivity.this, true, resultAdapter, results, keyword, null);

    }// onCreate

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is always consumed. It finishes only while results show; from the suggestion panel
        // it restores the list, so a second press is needed to leave.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (atSearchRoot) {
                finish();
            } else {
                setSuggestLayoutVisibility(View.GONE);
                setResultListState(true, View.VISIBLE);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
