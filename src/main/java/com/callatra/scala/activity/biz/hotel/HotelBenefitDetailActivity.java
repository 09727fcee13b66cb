/*
 * Screen showing one benefit's properties. It reads the benefit and merchant ids from the
 * launching intent and binds an empty property list to the list view. It then hands the adapter,
 * view, list and ids to BenefitDetailLoader.
 */
package com.callatra.scala.activity.biz.hotel;

import android.os.Bundle;
import android.widget.ListView;

import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.service.BenefitDetailLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotelBenefitDetailActivity extends BaseActivity {

    private String benefitId;

    private String merchantId;

    private ListView propListView;

    private List<Map<String, Object>> propList;

    private BenefitPropAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_benefit_detail);

        this.propList = new ArrayList();
        this.propListView = findViewById(R.id.prop_list_view);
        this.benefitId = getIntent().getStringExtra("benefitId");
        this.merchantId = getIntent().getStringExtra("merchantId");

        // 初始化消费券属性列表数据
        initAdapter();

        // 加载消费券明细数据
        BenefitDetailLoader.getInstance().loadDetail(getApplicationContext(), this, adapter, propListView, propList, benefitId, merchantId);
    }

    /**
     * 初始化消费券属性列表数据
     */
    private void initAdapter() {
        // The adapter must exist before loadDetail is called, since the loader receives it
        // together with the list it is built over.
        this.adapter = new BenefitPropAdapter(getApplicationContext(), propList);
        this.propListView.setAdapter(adapter);
        this.propListView.setEnabled(true);
    }
}
