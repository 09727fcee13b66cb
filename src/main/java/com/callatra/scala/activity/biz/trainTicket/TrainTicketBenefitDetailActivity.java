/*
 * Shows a benefit's properties in a list for the benefit and merchant ids passed as intent extras.
 * The adapter is attached to the items list before BenefitDetailLoader is called with the
 * activity, adapter, list view and that list.
 */
package com.callatra.scala.activity.biz.trainTicket;

import android.os.Bundle;
import android.widget.ListView;

import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.service.BenefitDetailLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrainTicketBenefitDetailActivity extends BaseActivity {
    
    private ListView listView;
    private BenefitPropAdapter adapter;
    
    private String benefitId;
    private String merchantId;
    
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_train_ticket_benefit_detail);

        listView = (ListView) findViewById(R.id.prop_list_view);
        
        // Either extra may be null when the starting intent lacks it; both are passed on to the
        // loader unchecked.
        benefitId = this.getIntent().getStringExtra("benefitId");
        
        merchantId = this.getIntent().getStringExtra("merchantId");

        setupAdapter();

        BenefitDetailLoader.getInstance().loadDetail(getApplicationContext(), this, adapter, listView, items, benefitId, merchantId);

    }

    private void setupAdapter() {

        adapter = new BenefitPropAdapter(this.getApplicationContext(), items);

        listView.setAdapter(adapter);

        listView.setEnabled(true);

    }
    
}
