/*
 * Shows the property list of one food benefit, identified by the benefitId and merchantId extras
 * it was started with. The props list is handed to BenefitDetailLoader together with the adapter
 * and list view, and the loader fills it.
 */
package com.callatra.scala.activity.biz.food;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.service.BenefitDetailLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FoodBenefitDetailActivity extends BaseActivity {
    private String benefitId;
    private String merchantId;
    private BenefitPropAdapter adapter;
    private ListView listView;

    /**
     * Shared with the adapter and filled by the loader; the activity never changes it itself.
     */
    private List<Map<String, Object>> props = new ArrayList<>();

    private void initAdapter() {
        adapter = new BenefitPropAdapter(getApplicationContext(), props);
        listView.setAdapter(adapter);
        listView.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_benefit_detail);

        listView = (ListView) findViewById(R.id.prop_list_view);

        Intent intent = getIntent();
        // Both ids come from the starting intent, and getStringExtra gives null when an extra is
        // absent.
        benefitId = intent.getStringExtra("benefitId");
        merchantId = intent.getStringExtra("merchantId");

        // The adapter is attached before the load starts, over the same props list the loader
        // fills.
        initAdapter();

        // The loader also receives this activity and the list view.
        BenefitDetailLoader.getInstance().loadDetail(getApplicationContext(), this, adapter, listView, props, benefitId, merchantId);
    }
}
