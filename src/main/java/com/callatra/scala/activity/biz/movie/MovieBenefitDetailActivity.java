/*
 * Shows the properties of one benefit as a list. onCreate reads the benefit and merchant ids from
 * the launching intent and binds a BenefitPropAdapter over an empty list. It then hands the
 * activity, the adapter, the list view and the shared list to BenefitDetailLoader, which fills
 * them in.
 */
package com.callatra.scala.activity.biz.movie;

import android.os.Bundle;
import android.widget.ListView;

import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.service.BenefitDetailLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MovieBenefitDetailActivity extends BaseActivity {
    private ListView listView;
    private String benefitId;
    private String merchantId;
    private BenefitPropAdapter adapter;
    private List<Map<String, Object>> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_benefit_detail);
        listView = (ListView)findViewById(R.id.prop_list_view);

        // Both ids arrive as string extras; MovieMerchantDetailActivity sends them. getStringExtra
        // yields null for an extra that is absent.
        benefitId = getIntent().getStringExtra("benefitId");
        merchantId = getIntent().getStringExtra("merchantId");

        setupAdapter();

        BenefitDetailLoader.getInstance()
                .loadDetail(getApplicationContext(), this,
                        adapter, listView,
                        items, benefitId, merchantId);
    }

    private void setupAdapter() {
        adapter = new BenefitPropAdapter(getApplicationContext(), items);
        listView.setAdapter(adapter);
        listView.setEnabled(true);
    }
}
