/*
 * Shows the property list of one benefit, chosen by the "merchantId" and "benefitId" intent
 * extras. The list view and its adapter are set up first, then handed with both ids and the
 * backing list to the shared BenefitDetailLoader.
 */
package com.callatra.scala.activity.biz.topUp;

import android.os.Bundle;
import android.widget.ListView;

import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.activity.biz.hotel.BenefitPropAdapter;
import com.callatra.scala.service.BenefitDetailLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TopUpBenefitDetailActivity extends BaseActivity {

	private ListView propListView;
	private String merchantId;
	private String benefitId;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private BenefitPropAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up_benefit_detail);
		propListView = (ListView) findViewById(R.id.prop_list_view);
		this.merchantId = this.getIntent().getStringExtra("merchantId");
		this.benefitId = this.getIntent().getStringExtra("benefitId");
		// The adapter must exist before loadDetail, since the loader is given it directly.
		initList();
		BenefitDetailLoader.getInstance().loadDetail(this.getApplicationContext(),
				this, adapter, propListView, items, benefitId, merchantId);
	}

	private void initList() {
		adapter = new BenefitPropAdapter(this.getApplicationContext(), items);
		propListView.setAdapter(adapter);
		propListView.setEnabled(true);
	}

}
