/*
 * Shows a pull-to-refresh list of food merchants with paging when scrolled near the end, a search
 * box that opens the food search screen, and a tap that opens a merchant's detail. The merchants
 * list is shared by the adapter and MerchantSearchLoader, which is given both to fill the list. A
 * refresh builds a new adapter over the same list before asking the loader for the first page. A
 * later page is requested with the refresh flag set to false.
 */
package com.callatra.scala.activity.biz.food;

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

public class FoodActivity extends BaseActivity {
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private MerchantListAdapter adapter;
    private EditText searchInput;
    private LinearLayout backButton;
    /**
     * The one list that the adapter displays and the loader fills; it is never replaced, only
     * handed to each new adapter.
     */
    private List<Map<String, Object>> merchants = new ArrayList<>();

    /**
     * When refresh is true, a new adapter is attached first so that the loader works with the
     * adapter the list now shows.
     */
    private void loadMerchants(boolean refresh) {
        if (refresh) {
            initAdapter();
        }

        // The refresh layout is passed along as well, and the food category code limits the search
        // to food merchants.
        MerchantSearchLoader.getInstance().searchMerchants(getApplicationContext(), refresh, adapter, refreshLayout, merchants,ServiceCategory.美食.getCode());
    }

    private void setupBack() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setupSearch() {
        // A click, not typing, on the search field opens the search screen, so this field works as
        // a button.
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchIntent = new Intent(getApplicationContext(), FoodSearchActivity.class);
                startActivity(searchIntent);
            }
        });
    }

    private void setupRefresh() {
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMerchants(true);
            }
        });
    }

    private void setupScrollLoading() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page when the list is scrolled near its end
                if (firstVisibleItem != 0
                        && (firstVisibleItem + visibleItemCount > totalItemCount - 2)) {

                    // Example: with firstVisibleItem 5, 8 visible and 14 in total, 13 is greater
                    // than 12, so the next page loads. The nonzero check stops this from firing
                    // while the list still shows its first row.
                    loadMerchants(false);
                }
            }
        });
    }

    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent detailIntent = new Intent(getApplicationContext(), FoodMerchantDetailActivity.class);
                // The merchant id is read from a view inside the tapped row, not from the list by
                // position.
                TextView merchantId = (TextView) view.findViewById(R.id.merchant_id);
                detailIntent.putExtra("merchantId", merchantId.getText());
                startActivity(detailIntent);
            }
        });
    }

    private void initAdapter() {
        // The adapter gets the application context rather than this activity.
        adapter = new MerchantListAdapter(getApplicationContext(), merchants);
        listView.setAdapter(adapter);
        listView.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food);

        listView = (ListView) findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.home_refresh_layout);
        searchInput = (EditText) findViewById(R.id.search_editText);
        backButton = (LinearLayout) findViewById(R.id.back);

        // An adapter is attached before the listeners are set up, and loadMerchants(true) then
        // replaces it with a fresh one for the first load.
        initAdapter();
        setupSearch();
        setupItemClick();
        setupScrollLoading();
        setupRefresh();
        setupBack();
        loadMerchants(true);
    }
}
