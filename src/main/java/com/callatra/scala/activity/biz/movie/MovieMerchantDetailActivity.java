/*
 * Shows one merchant's screen with its benefits in a list for a service category. onCreate reads
 * merchantId from the intent, binds a BenefitListAdapter over the shared items list, wires item
 * clicks and paging, and then hands the adapter and list to MerchantDetailLoader. Scrolling near
 * the end asks BenefitPageLoader for another page with refresh false. Tapping a benefit opens
 * MovieBenefitDetailActivity for a result.
 */
package com.callatra.scala.activity.biz.movie;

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

public class MovieMerchantDetailActivity extends BaseActivity {
    private ListView listView;
    private BenefitListAdapter benefitAdapter;
    private List<Map<String, Object>> items = new ArrayList<>();
    /**
     * This value comes from the launching intent. It is reused both for paging and when opening
     * the benefit detail screen.
     */
    private String merchantId;

    private void setupScroll() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is the same near-end test as on the merchant list screen. Each scroll
                // callback that passes it issues another loadPage call.
                if(firstVisibleItem != 0 && firstVisibleItem+visibleItemCount > totalItemCount-2) {
                    BenefitPageLoader.getInstance()
                            .loadPage(MovieMerchantDetailActivity.this.getApplicationContext(),
                                    false,
                                    MovieMerchantDetailActivity.this.benefitAdapter,
                                    MovieMerchantDetailActivity.this.items,
                                    ServiceCategory.电影演出.getCode(),
                                    merchantId);
                }
            }
        });
    }

    private void setupAdapter() {
        // BenefitListAdapter also receives this activity, unlike the other adapters here, which
        // take only the application context.
        benefitAdapter = new BenefitListAdapter(getApplicationContext(), this, items);
        listView.setAdapter(benefitAdapter);
        listView.setEnabled(true);
    }

    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getApplicationContext(), MovieBenefitDetailActivity.class);
                // The benefit id comes from the row's benefit_id TextView, and the merchant id
                // comes from this screen's own field.
                intent.putExtra("benefitId", ((TextView)view.findViewById(R.id.benefit_id)).getText());
                intent.putExtra("merchantId", merchantId);
                // The request code comes from OperationType.bizHaveResultCode.
                startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_merchant_detail);

        merchantId = getIntent().getStringExtra("merchantId");

        listView = (ListView)findViewById(R.id.list_view);
        setupAdapter();
        setupItemClick();
        setupScroll();

        // The second setupAdapter replaces the adapter bound above. The scroll listener reads the
        // benefitAdapter field when it fires, so it always uses the adapter bound here.
        setupAdapter();

        MerchantDetailLoader.getInstance()
                .loadDetail(getApplicationContext(), this,
                        benefitAdapter, items,
                        ServiceCategory.电影演出.getCode(),
                        merchantId);
    }
}
