/*
 * Shows one merchant's benefits in the 火车票机票 category and opens a benefit's detail on tap.
 * MerchantDetailLoader makes the first load with the merchant id from the intent. Scrolling near
 * the end asks BenefitPageLoader for further pages with the same adapter, items list and ids.
 */
package com.callatra.scala.activity.biz.trainTicket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.enums.ServiceCategory;
import com.callatra.scala.service.BenefitPageLoader;
import com.callatra.scala.service.MerchantDetailLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrainTicketMerchantDetailActivity extends BaseActivity {

    private ListView listView;

    private BenefitListAdapter adapter;

    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    private String merchantId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_train_ticket_merchant_detail);

        // Read before the listeners are set, so the scroll handler and row taps can use it.
        merchantId = this.getIntent().getStringExtra("merchantId");

        listView = (ListView) findViewById(R.id.list_view);

        setupItemClick();

        setupScroll();

        // Must precede the load: both loaders are handed this adapter.
        setupAdapter();

        MerchantDetailLoader.getInstance().loadDetail(getApplicationContext(), this, adapter, items, ServiceCategory.火车票机票.getCode(), merchantId);

    }

    private void setupScroll() {

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Same near-end rule as the merchant list: skip while row 0 is visible, otherwise
                // load once fewer than two rows remain below the visible window.
                if (firstVisibleItem == 0) {
                    return;
                }

                if (firstVisibleItem + visibleItemCount > totalItemCount - 2) {

                    // false: a follow-on page, not a reload.
                    BenefitPageLoader.getInstance().loadPage(getApplicationContext(), false, adapter, items, ServiceCategory.火车票机票.getCode(), merchantId);

                }

            }
        });

    }

    private void setupAdapter() {

        adapter = new BenefitListAdapter(this.getApplicationContext(), this, items);

        listView.setAdapter(adapter);

        listView.setEnabled(true);

    }

    private void setupItemClick() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {

                Intent intent = new Intent(getApplicationContext(), TrainTicketBenefitDetailActivity.class);

                // Reads the id from the row's benefit_id TextView, so BenefitListAdapter rows need
                // that view.
                TextView benefitIdText = (TextView) view.findViewById(R.id.benefit_id);

                intent.putExtra("benefitId", benefitIdText.getText());
                
                intent.putExtra("merchantId", merchantId);

                // Started for a result, with OperationType.bizHaveResultCode's code as the request
                // code.
                TrainTicketMerchantDetailActivity.this.startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());

            }

        });

    }

}
