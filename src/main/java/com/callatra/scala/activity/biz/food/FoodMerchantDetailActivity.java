/*
 * Shows one food merchant's benefit list, opened with a merchantId extra. MerchantDetailLoader
 * makes the first load into the shared benefits list, and BenefitPageLoader adds further pages
 * when the list is scrolled near its end. Tapping a benefit opens its property screen for a
 * result, passing both the benefit id and this merchant id.
 */
package com.callatra.scala.activity.biz.food;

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

public class FoodMerchantDetailActivity extends BaseActivity {
    private String merchantId;
    private ListView listView;
    private FoodBenefitAdapter adapter;

    /**
     * Shared by the adapter and both loaders.
     */
    private List<Map<String, Object>> benefits = new ArrayList<>();

    private void setupScroll() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page when the list is scrolled near its end
                if (firstVisibleItem != 0
                        && (firstVisibleItem + visibleItemCount > totalItemCount - 2)) {
                    // The adapter field is read when the scroll fires, so this works even though
                    // setupScroll runs before setupAdapter. False is passed as the refresh flag
                    // for next pages, as in FoodActivity. Example: first 3, 10 visible, 12 total
                    // gives 13 > 10, so a page is requested.
                    BenefitPageLoader.getInstance().loadPage(getApplicationContext(), false, adapter, benefits, ServiceCategory.美食.getCode(), merchantId);
                }
            }
        });
    }

    private void setupAdapter() {
        // Unlike the other adapters here, this one also gets the activity itself.
        adapter = new FoodBenefitAdapter(getApplicationContext(), this, benefits);
        listView.setAdapter(adapter);
        listView.setEnabled(true);
    }

    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent detailIntent = new Intent(getApplicationContext(), FoodBenefitDetailActivity.class);
                // The benefit id comes from a view inside the tapped row, and the merchant id
                // comes from this activity's own extra.
                TextView benefitId = (TextView) view.findViewById(R.id.benefit_id);
                detailIntent.putExtra("benefitId", benefitId.getText());
                detailIntent.putExtra("merchantId", merchantId);
                // The screen is started for a result with the request code from
                // OperationType.bizHaveResultCode.
                startActivityForResult(detailIntent, OperationType.bizHaveResultCode.getCode());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_merchant_detail);
        listView = (ListView) findViewById(R.id.list_view);

        Intent intent = getIntent();
        merchantId = intent.getStringExtra("merchantId");
        listView = (ListView) findViewById(R.id.list_view);

        // Listeners are set before the adapter is attached.
        setupItemClick();
        setupScroll();
        setupAdapter();

        // The first load uses the food category code and the merchant id from the intent.
        MerchantDetailLoader.getInstance().loadDetail(getApplicationContext(), this, adapter, benefits, ServiceCategory.美食.getCode(), merchantId);
    }
}
