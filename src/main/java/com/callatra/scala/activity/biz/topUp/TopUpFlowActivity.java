/*
 * Shows the logged-in customer's phone number and one three-column grid of flow benefits for the
 * number's carrier, grouped under header rows that span the full width. onCreate sends a customer
 * with no saved phone to login; otherwise loadPhoneNumber sets the carrier codes, input watcher,
 * grid, pull-to-refresh and contact button, then makes the first load. Every later reload, from an
 * edit, a picked contact or a pull, calls loadBenefits(true), which empties items, requests the
 * grouped list and appends the answer. The pending field lets only the newest request's answer
 * count.
 */
package com.callatra.scala.activity.biz.topUp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.enums.ResultCode;
import com.callatra.scala.enums.ServiceCategory;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.extenders.ContactPicker;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PhoneUtils;
import com.callatra.scala.util.CarrierUtils;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TopUpFlowActivity extends ContactPicker {

	private SwipeRefreshLayout refreshLayout;

	/**
	 * Category codes for the request; applyCarrier sets both from the carrier.
	 */
	private String classify1Code;
	private String classify2Code;

	private RecyclerView benefitRecycler;
	private TopUpFlowAdapter adapter;
	/**
	 * Copy of the number in the input box; TopUpFlowAdapter reads it when a row is tapped and
	 * attaches it to the order.
	 */
	public String phone;
	private EditText phoneInput;
	private TextView tipsView;
	private TextView contactNameView;
	private ImageView contactsButton;
	private LinearLayout allLayout;
	private ScrollView fakeLayout;
	private LinearLayout backView;
	/**
	 * Backing list shared with every adapter this class creates; header and benefit entries sit in
	 * it side by side, told apart by their "groupKey" flag.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	// The request whose answer the list waits for; an earlier one's answer is dropped.
	private Handler pending;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up_flow);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.home_refresh_layout);
		benefitRecycler = (RecyclerView) findViewById(R.id.phone_flow_recycler_view);
		phoneInput = (EditText) findViewById(R.id.local_phone_num);
		tipsView = (TextView) findViewById(R.id.tips);
		contactNameView = (TextView) findViewById(R.id.contract_name);
		allLayout = (LinearLayout) findViewById(R.id.all_layout_item);
		fakeLayout = (ScrollView) findViewById(R.id.fake_all_layout_item);
		backView = (LinearLayout) findViewById(R.id.back);
		contactsButton = (ImageView) findViewById(R.id.contracts);

		setupBackButton();

		this.phone = getSavedPhone();


		// Require Login
		if (StringUtils.isBlank(this.phone)) {
			// Returning leaves the views unwired until onActivityResult's request-code-1 branch
			// gets a success result and calls loadPhoneNumber.
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			this.startActivityForResult(intent, OperationType.login.getCode());
			return;
		} else {
			loadPhoneNumber();
		}

	}

	private JSONArray getDataArray(JSONObject json) {
		return json.getJSONArray("data");
	}

	@SuppressWarnings("RedundantCast")
	private List<Map<String, Object>> parseMapList(JSONArray dataArray) {
		// Re-parses the array from its JSON text into a fresh list of maps for addAllItems.
		return (List<Map<String, Object>>) JSONArray.parse(dataArray.toJSONString());
	}

	private JSONObject parseMessage(Message msg) {
		// The answer body is the "value" string of the message's data bundle.
		return (JSONObject) JSON.parse(msg.getData().getString("value"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				if (resultCode == ResultCode.RESULT_SUCCESS.getCode()) {
					this.loadPhoneNumber();
				}
				break;
			case PICK_CONTACT_REQUEST_CODE:
				super.onContactPicked(data);
				break;
			default:
				break;
		}
	}

	private void addAllItems(List<Map<String, Object>> sourceList) {
		items.addAll(sourceList);
	}

	private void stopRefreshing() {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
	}

	private void updateAdapter(boolean refresh) {
		// With refresh true a new adapter over the same items list replaces the old one;
		// initRecycler's span lookup reads the adapter field on each call, so it follows the
		// replacement.
		if (refresh) {
			adapter = new TopUpFlowAdapter(TopUpFlowActivity.this, items);
			benefitRecycler.setAdapter(adapter);
			benefitRecycler.setEnabled(true);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void clearItems() {
		// Needs the adapter from initRecycler; notifying it here empties the grid before the
		// answer arrives.
		items.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Requests the grouped list for the current carrier codes and appends the answer to items; it
	 * returns as soon as the request is sent. Every caller in this class passes true.
	 */
	public synchronized void loadBenefits(final boolean refresh) {
		if (refresh) {
			clearItems();
		}

		StringBuffer sb = new StringBuffer();
		sb.append(BuildConfig.SERVER_URL);
		sb.append("/benefit-service/benefitAction/getListGroupByClassify3").append("?");
		sb.append("merchantBiz=").append(ServiceCategory.手机充值.getCode()).append("&");
		sb.append("classify1=").append(classify1Code).append("&");
		// For example, with classify1Code "79" and classify2Code "83" the query ends in
		// "classify1=79&classify2=83".
		sb.append("classify2=").append(classify2Code);
		HttpClient client = HttpClient.getInstance();
		// The new Handler is stored in pending before client.get receives it, so when any answer
		// is handled the field already names the newest request; built without a looper argument,
		// it handles answers on the calling UI thread.
		client.get(sb.toString(), null, pending = new Handler() {
			public void handleMessage(Message msg) {
				// The answer of a request sent before a newer load.
				if (this != pending) {
					return;
				}
				// A message with what 1 is a received answer; any other value shows the
				// network-error toast, and the grid is still updated and the spinner stopped.
				if (msg.what == 1) {
					JSONObject json = parseMessage(msg);
					if (json.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
						JSONArray dataArray = getDataArray(json);
						addAllItems(parseMapList(dataArray));
					} else {
						ToastHelper.showToast(getApplicationContext(), json.getString("msg"));
					}
				} else {
					ToastHelper.showToast(getApplicationContext(), ErrorCode.NET_ERROR.getDescription());
				}
				updateAdapter(refresh);
				stopRefreshing();
			}
		});

	}

	private void initRecycler() {
		// Three columns, scrolling vertically, not reversed.
		final GridLayoutManager layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);

		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Header rows take all three spans, so each group starts on its own line; benefit
				// rows take one, three to a row.
				if (adapter.getItemViewType(position) == TopUpFlowAdapter.TAG_VIEW_TYPE) {
					return layoutManager.getSpanCount();
				}
				return 1;
			}
		});
		benefitRecycler.setLayoutManager(layoutManager);
		adapter = new TopUpFlowAdapter(TopUpFlowActivity.this, items);
		benefitRecycler.setAdapter(adapter);
	}

	private String getSavedPhone() {
		return PrefsHelper.getString(getApplicationContext(), "customer", "phone");
	}

	private void setupPhoneWatcher() {
		phoneInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tipsView.setText("");
				contactNameView.setText("");
				// phone follows the box on every edit, including text set by the contact picker,
				// so a tapped row orders for the number on screen.
				phone = phoneInput.getText().toString();

				if (StringUtils.isBlank(phone)) {
					allLayout.setVisibility(View.GONE);
					fakeLayout.setVisibility(View.VISIBLE);
					tipsView.setText("请输入手机号码");
					return;
				}

				if (!PhoneUtils.isValidPhone(phone)) {
					allLayout.setVisibility(View.GONE);
					fakeLayout.setVisibility(View.VISIBLE);
					tipsView.setText("请输入正确的手机号码");
					return;
				}

				// Only a non-blank, valid number of a recognised carrier shows the grid; each
				// failing check shows the placeholder view with its own tip.
				int carrier = CarrierUtils.getCarrier(phone);
				if (carrier == 0) {
					allLayout.setVisibility(View.GONE);
					fakeLayout.setVisibility(View.VISIBLE);
					tipsView.setText("无法识别运营商");
					return;
				} else {
					allLayout.setVisibility(View.VISIBLE);
					fakeLayout.setVisibility(View.GONE);
					applyCarrier(carrier);
					// Each accepted edit sends a new request; answers to older ones are then
					// dropped through pending.
					loadBenefits(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void loadPhoneNumber() {
		this.phone = this.getSavedPhone();
		// Set before the watcher is attached, so it does not trigger a second load.
		phoneInput.setText(this.phone);
		int carrier = CarrierUtils.getCarrier(this.phone);

		// An unrecognised saved number stops here with the tip, and the watcher, grid and contact
		// button are left unset.
		if (carrier == 0) {
			tipsView.setText("无法识别运营商");
			return;
		}

		applyCarrier(carrier);
		setupPhoneWatcher();
		// Must come before loadBenefits(true), whose clearItems notifies the adapter.
		initRecycler();
		setupRefresh();
		loadBenefits(true);

		setupContactPicker();
	}

	/**
	 * A pull reloads the grid for the current carrier, as the phone watcher does.
	 */
	private void setupRefresh() {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadBenefits(true);
			}
		});
	}

	private void setupContactPicker() {
		contactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestContact(new ContactCallback() {

					@Override
					public void onResult(String value) {
						JSONObject json = JSON.parseObject(value);

						// A code of 0 marks a picked contact; the number is written before the
						// name because the watcher clears the name view on each edit.
						if (json.getIntValue("code") == 0) {
							phoneInput.setText(json.getString("phone"));
							contactNameView.setText(json.getString("name"));
						}
					}
				});
			}
		});
	}

	private void applyCarrier(int carrier) {
		// Sets the tip and both codes; carrier values other than 1, 2 and 3 leave the codes
		// unchanged.
		if (carrier == 1) {
			tipsView.setText("中国移动");
			classify1Code = "78";
			classify2Code = "81";
		} else if (carrier == 2) {
			tipsView.setText("中国联通");
			classify1Code = "79";
			classify2Code = "83";
		} else if (carrier == 3) {
			tipsView.setText("中国电信");
			classify1Code = "80";
			classify2Code = "85";
		}
	}

	private void setupBackButton() {
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
