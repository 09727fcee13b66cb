/*
 * Binds the grouped flow list to a grid, turning each entry into either a header row with its
 * group name or a benefit row with name, description and price. The entry's "groupKey" flag picks
 * the view type, and both types use one holder class. Tapping a row submits an order for one unit
 * of that benefit, using the ids the row was bound with and the activity's current phone.
 */
package com.callatra.scala.activity.biz.topUp;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.callatra.scala.R;
import com.callatra.scala.service.OrderSubmitter;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.JsonListHelper;
import com.loading.dialog.widget.LoadingDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopUpFlowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View type codes returned by getItemViewType; TopUpFlowActivity's span lookup compares
	 * against TAG_VIEW_TYPE.
	 */
	protected static int TAG_VIEW_TYPE = 1;
	protected static int ITEM_VIEW_TYPE = 2;
	private List<Map<String, Object>> items;
	/**
	 * The activity this adapter was made for; its ItemViewHolders reach it.
	 */
	private TopUpFlowActivity activity;

	public TopUpFlowAdapter(TopUpFlowActivity activity, List<Map<String, Object>> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {

		// Unboxes "groupKey", so each entry must carry it as a boolean.
		if (((boolean) items.get(position).get("groupKey"))) {
			return TAG_VIEW_TYPE;
		} else {
			return ITEM_VIEW_TYPE;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// The cast holds because createHolder makes only ItemViewHolder instances.
		bindItem((ItemViewHolder) viewHolder, position);
	}

	public void bindItem(ItemViewHolder viewHolder, int position) {
		// 判断是否是 Tag
		boolean groupKey = (Boolean) items.get(position).get("groupKey");
		TextView view;
		String value;
		if (groupKey) {
			view = viewHolder.classify3NameView;
			value = String.valueOf(items.get(position).get("groupName"));
		} else {
			// The ids are kept in text views so onClick can read them back when the row is tapped.
			viewHolder.merchantIdView.setText(String.valueOf(items.get(position).get("merchantId")));
			viewHolder.benefitIdView.setText(String.valueOf(items.get(position).get("id")));
			viewHolder.benefitNameView.setText(String.valueOf(items.get(position).get("name")));
			viewHolder.simpleDescView.setText(String.valueOf(items.get(position).get("simpleDesc")));
			// Built from the values' text so the subtraction is exact decimal arithmetic.
			BigDecimal faceValueDecimal = new BigDecimal(items.get(position).get("faceValue").toString());
			BigDecimal cutDownDecimal = new BigDecimal(items.get(position).get("cutDown").toString());
			// The price shown is face value minus cut-down: 30.00 minus 0.50 gives 29.50, shown as
			// "29.5"; 10.00 minus 0 gives "10", since toPlainString avoids the "1E+1" form
			// stripTrailingZeros leaves.
			BigDecimal realValueDecimal = faceValueDecimal.subtract(cutDownDecimal);

			view = viewHolder.realValueView;
			value = realValueDecimal.stripTrailingZeros().toPlainString();
		}
		view.setText(value);
	}

	public ItemViewHolder createHolder(ViewGroup parent, int viewType) {

		View view;
		ItemViewHolder itemViewHolder;
		if (viewType == TAG_VIEW_TYPE) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_top_up_flow_tag, parent, false);
			view.setEnabled(false);
			itemViewHolder = new ItemViewHolder(view);
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_top_up_flow_benefit_list_item, parent, false);
			itemViewHolder = new ItemViewHolder(view);
		}
		return itemViewHolder;
	}

	class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView merchantIdView;
		public TextView benefitIdView;
		public TextView benefitNameView;
		public TextView simpleDescView;
		public TextView classify3NameView;
		public TextView realValueView;

		/**
		 * findViewById returns null for ids absent from the inflated layout, so each holder only
		 * has the views its layout defines.
		 */
		public ItemViewHolder(View itemView) {
			super(itemView);
			merchantIdView = (TextView) itemView.findViewById(R.id.merchant_id);
			benefitIdView = (TextView) itemView.findViewById(R.id.benefit_id);
			benefitNameView = (TextView) itemView.findViewById(R.id.benefit_name);
			simpleDescView = (TextView) itemView.findViewById(R.id.simple_desc);
			classify3NameView = (TextView) itemView.findViewById(R.id.classify3_name);
			realValueView = (TextView) itemView.findViewById(R.id.real_value);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			LoadingDialog loadingDialog = new LoadingDialog(activity);
			String token = PrefsHelper.getString(activity, "customer", "token");

			List<Long> benefitIds = new ArrayList<Long>();
			// Parses the id back from the text bindItem wrote into benefitIdView.
			benefitIds.add(Long.parseLong(this.benefitIdView.getText().toString()));

			List<Integer> benefitCountList = new ArrayList<Integer>();
			// The count 1 pairs with the single id above: one unit of one benefit.
			benefitCountList.add(1);

			Map<String, Object> attachment = new HashMap<String, Object>();
			// Taken from the activity at tap time, so the order goes to whatever number is in the
			// input box then.
			attachment.put("phone", activity.phone);
			attachment.put("type", 2);
			OrderSubmitter.submitOrder(activity, loadingDialog, token, this.merchantIdView.getText().toString(),
					JsonListHelper.toJsonString(benefitIds), JsonListHelper.toJsonString(benefitCountList), JSON.toJSONString(attachment));

		}
	}
}
