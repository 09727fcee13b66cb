/*
 * Shows a merchant list for one service category, with pull-to-refresh and loading of more rows
 * near the end. onCreate finds the views, binds a MerchantListAdapter over the activity's items
 * list, wires the click, scroll, refresh and back listeners, and then starts the first load with
 * refresh set. MerchantSearchLoader receives the adapter, the refresh layout and that shared list,
 * and fills them in. A swipe reloads with refresh true, and reaching the end of the list asks for
 * more with refresh false. Tapping the search box opens MovieSearchActivity, and tapping a row
 * opens MovieMerchantDetailActivity for that row's merchant.
 */
package com.callatra.scala.activity.biz.movie;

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

public class MovieActivity extends BaseActivity {
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private EditText searchEditText;
    private LinearLayout backButton;
    private MerchantListAdapter adapter;
    /**
     * A single list instance lasts for the whole activity. Every adapter built by setupAdapter,
     * and the loader, work on this same object.
     */
    private List<Map<String, Object>> items = new ArrayList<>();

    /**
     * With refresh set, a new adapter is bound over the same items list before the loader runs, and
     * the flag is also handed to the loader. With refresh false, the current adapter is reused.
     */
    private void loadData(boolean refresh) {
        if(refresh) {
            setupAdapter();
        }
        // The loader gets the adapter, list and refresh layout it should update. The category code
        // from the ServiceCategory enum limits the search to this category.
        MerchantSearchLoader.getInstance()
                .searchMerchants(getApplicationContext(), refresh, adapter,
                        refreshLayout, items, ServiceCategory.电影演出.getCode());
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MovieActivity.this.finish();
            }
        });
    }

    private void setupSearchClick() {
        // Clicking the search field opens the separate search screen.
        searchEditText.setOnClickListener(new EditText.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MovieSearchActivity.class);
                MovieActivity.this.startActivity(intent);
            }
        });
    }

    private void setupRefresh() {
        // 刷新动画
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // A swipe goes through loadData(true), so a fresh adapter is bound over the same list
        // before the reload starts.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MovieActivity.this.loadData(true);
            }
        });
    }

    private void setupScroll() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This fires once the last visible row is within one of the end; with 20 rows,
                // first 10 and 9 visible, 19 > 18 fires. firstVisibleItem != 0 keeps it quiet
                // while the list sits at the top,
                // including when every row fits on screen. onScroll runs on every scroll step, so
                // loadData(false) may be called many times while near the end.
                if(firstVisibleItem != 0 && firstVisibleItem+visibleItemCount > totalItemCount-2) {
                    MovieActivity.this.loadData(false);
                }
            }
        });
    }

    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getApplicationContext(), MovieMerchantDetailActivity.class);
                // The merchant id is read back from the row's merchant_id TextView, which
                // MerchantListAdapter filled, rather than from items.
                intent.putExtra("merchantId", ((TextView)view.findViewById(R.id.merchant_id)).getText());
                MovieActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Rebinding replaces any earlier adapter on the ListView. The items list itself is not cleared
     * here.
     */
    private void setupAdapter() {
        adapter = new MerchantListAdapter(getApplicationContext(), items);
        listView.setAdapter(adapter);
        listView.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);

        listView = (ListView)findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.home_refresh_layout);
        searchEditText = (EditText)findViewById(R.id.search_editText);
        backButton = (LinearLayout) findViewById(R.id.back);

        // setupAdapter has to run before loadData, because the loader receives the adapter field.
        // loadData(true) then binds another fresh adapter over the same list before the first
        // load.
        setupAdapter();
        setupSearchClick();
        setupItemClick();
        setupScroll();
        setupRefresh();
        setupBackButton();

        loadData(true);
    }
}
