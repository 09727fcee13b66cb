/*
 * Shows a swipe-refreshable, endlessly scrolling list of merchants in the 火车票机票 service category
 * and routes taps onward. All loading goes through MerchantSearchLoader, which is handed the
 * shared items list, the current adapter and the refresh layout. A refresh rebuilds the adapter
 * over that same list, while reaching the end of the list asks for more without rebuilding.
 * Tapping the search box opens TrainTicketSearchActivity, and tapping a row passes that row's
 * merchant id to TrainTicketMerchantDetailActivity.
 */
package com.callatra.scala.activity.biz.trainTicket;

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
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.enums.ServiceCategory;
import com.callatra.scala.service.MerchantSearchLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrainTicketActivity extends BaseActivity {

    private EditText searchInput;

    private LinearLayout backButton;

    private ListView listView;

    private SwipeRefreshLayout refreshLayout;

    private MerchantListAdapter adapter;

    /**
     * Shared with every adapter built by setupAdapter and handed to MerchantSearchLoader; the
     * field is never reassigned, so each new adapter sees the same list.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_train_ticket);

        listView = (ListView) findViewById(R.id.list_view);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.home_refresh_layout);

        searchInput = (EditText) findViewById(R.id.search_editText);

        backButton = (LinearLayout) findViewById(R.id.back);

        setupAdapter();

        setupSearchClick();

        setupItemClick();

        setupScroll();

        setupRefresh();

        setupBackButton();

        // true: the first load takes the refresh path.
        loadData(true);

    }

    /**
     * refresh true builds a fresh adapter before loading; false keeps the adapter already attached
     * and passes it to the loader.
     */
    private void loadData(boolean refresh) {

        if (refresh) {
            setupAdapter();
        }

        MerchantSearchLoader.getInstance().searchMerchants(getApplicationContext(), refresh, adapter, refreshLayout, items, ServiceCategory.火车票机票.getCode());

    }

    private void setupBackButton() {

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }
        });

    }

    private void setupSearchClick() {

        // The search box only acts as a button here: a tap opens the separate search screen rather
        // than accepting text.
        searchInput.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getApplicationContext(), TrainTicketSearchActivity.class);

                        startActivity(intent);

                    }
                }

        );

    }

    private void setupRefresh() {

        // Scheme colors for animation

        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                loadData(true);

            }

        });

    }

    private void setupScroll() {

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Skipping while the top row is the first visible one means a list short enough to
                // show row 0 never asks for more by scrolling.
                if (firstVisibleItem == 0) {
                    return;
                }

                // Fires when the visible window comes within two rows of the end: first 5, visible
                // 8, total 14 gives 13 > 12 and loads; first 3 gives 11 > 12 and does not.
                // onScroll repeats while the condition holds, so the loader can be called several
                // times.
                if (firstVisibleItem + visibleItemCount > totalItemCount - 2) {

                    loadData(false);

                }

            }
        });

    }


    private void setupItemClick() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {

                Intent intent = new Intent(getApplicationContext(), TrainTicketMerchantDetailActivity.class);

                // The id comes from the row's merchant_id TextView, so the row layout used by
                // MerchantListAdapter must contain that view.
                TextView merchantIdText = (TextView) view.findViewById(R.id.merchant_id);

                intent.putExtra("merchantId", merchantIdText.getText());

                startActivity(intent);

            }

        });

    }


    private void setupAdapter() {

        // A new adapter over the same items list; called from onCreate and again on every refresh.
        adapter = new MerchantListAdapter(this.getApplicationContext(), items);

        listView.setAdapter(adapter);

        listView.setEnabled(true);

    }

}
