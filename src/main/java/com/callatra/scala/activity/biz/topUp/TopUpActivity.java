/*
 * Shows the logged-in customer's phone number and two three-column grids of top-up benefits, a fee
 * list and a flow list, fetched for the carrier the number belongs to. onCreate sends a customer
 * with no saved phone to login; otherwise it calls loadPhoneNumber, which sets the carrier codes,
 * the input watcher, both grids, pull-to-refresh and the contact button, then loads both lists.
 * Every later reload, from typing, a picked contact or a pull, goes through loadBenefits, which
 * empties a list, requests it again and appends the answer when it arrives. The pending map lets
 * only the newest request per list write into it.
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
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TopUpActivity extends ContactPicker {

	private SwipeRefreshLayout refreshLayout;

	/**
	 * Category codes sent with every list request; applyCarrier sets all three from the carrier,
	 * and the two classify2 codes decide which list a request fills.
	 */
	private String classify1Code;
	private String feeClassify2Code;
	private String flowClassify2Code;

	private RecyclerView feeRecycler;
	private RecyclerView flowRecycler;
	private TopUpBenefitAdapter feeAdapter;
	private TopUpFlowFunctionAdapter flowAdapter;
	/**
	 * The number whose benefits are shown, set from preferences on load and from the input box on
	 * every edit; being public, it can be read from outside.
	 */
	public String phone;
	private EditText phoneInput;
	private TextView tipsView;
	private TextView contactNameView;
	private ImageView contactsButton;
	private LinearLayout allLayout;
	private LinearLayout fakeLayout;
	private LinearLayout backView;
	/**
	 * Backing lists shared with the adapters; loadBenefits clears and appends to them in place, so
	 * every adapter made here sees the same list objects.
	 */
	private List<Map<String, Object>> feeItems = new ArrayList<Map<String, Object>>();
	/**
	 * Kept apart from feeItems in pending by identity: two empty ArrayLists are equal and hash
	 * alike, so an ordinary HashMap would merge their entries, and a list's hash also changes as
	 * items are added.
	 */
	private List<Map<String, Object>> flowItems = new ArrayList<Map<String, Object>>();
	// For each list, the request whose answer it waits for; an earlier one's answer is dropped.
	private Map<List<Map<String, Object>>, Handler> pending = new IdentityHashMap<List<Map<String, Object>>, Handler>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.home_refresh_layout);
		feeRecycler = (RecyclerView) findViewById(R.id.phone_fee_recycler_view);
		flowRecycler = (RecyclerView) findViewById(R.id.flow_function_recycler_view);
		phoneInput = (EditText) findViewById(R.id.local_phone_num);
		tipsView = (TextView) findViewById(R.id.tips);
		contactNameView = (TextView) findViewById(R.id.contract_name);
		allLayout = (LinearLayout) findViewById(R.id.all_layout_item);
		fakeLayout = (LinearLayout) findViewById(R.id.fake_all_layout_item);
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
		// Re-parses the array from its JSON text, giving a fresh list whose elements are maps,
		// ready to append to a backing list.
		return (List<Map<String, Object>>) JSONArray.parse(dataArray.toJSONString());
	}

	private JSONObject parseMessage(Message msg) {
		// The HTTP answer body arrives as a string under the "value" key of the message's data
		// bundle.
		return (JSONObject) JSON.parse(msg.getData().getString("value"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				if (resultCode == ResultCode.RESULT_SUCCESS.getCode()) {
					// Reads the newly saved phone and sets up the whole screen.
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

	private void addAllItems(List<Map<String, Object>> items, List<Map<String, Object>> sourceList) {
		items.addAll(sourceList);
	}

	private void stopRefreshing() {
		// Guarded because findViewById returns null when the layout lacks the view.
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
	}

	private void updateFeeList(boolean refresh) {
		// On a refresh, a fresh adapter is set over the same feeItems list; otherwise only a
		// change notice is sent, as fits appended items.
		if (refresh) {
			feeAdapter = new TopUpBenefitAdapter(TopUpActivity.this, feeItems);
			feeRecycler.setAdapter(feeAdapter);
			feeRecycler.setEnabled(true);
		} else {
			feeAdapter.notifyDataSetChanged();
		}
	}

	private void updateFlowList(boolean refresh) {
		if (refresh) {
			flowAdapter = new TopUpFlowFunctionAdapter(TopUpActivity.this, flowItems);
			flowRecycler.setAdapter(flowAdapter);
			flowRecycler.setEnabled(true);
		} else {
			flowAdapter.notifyDataSetChanged();
		}
	}

	private void clearItems() {
		// Empties both lists and notifies both adapters, so initFeeRecycler and initFlowRecycler
		// must have run first.
		feeItems.clear();
		flowItems.clear();
		feeAdapter.notifyDataSetChanged();
		flowAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches one benefit list for the current carrier codes and appends the answer to items;
	 * classify2Code must be the code matching that list. With refresh true the list is emptied
	 * first and the grids get new adapters when the answer arrives. The call returns as soon as
	 * the request is sent, and every call in this class passes true.
	 */
	public synchronized void loadBenefits(final boolean refresh, final List<Map<String, Object>> items, final String classify2Code) {
		if (refresh) {
			clearItems();
		}

		StringBuffer sb = new StringBuffer();
		sb.append(BuildConfig.SERVER_URL);
		sb.append("/benefit-service/benefitAction/getList").append("?");
		sb.append("merchantBiz=").append(ServiceCategory.手机充值.getCode()).append("&");
		sb.append("classify1=").append(classify1Code).append("&");
		// For example, with classify1Code "78" and classify2Code "82" the query ends in
		// "classify1=78&classify2=82"; the values are appended without URL encoding.
		sb.append("classify2=").append(classify2Code);
		HttpClient client = HttpClient.getInstance();
		// A Handler built without a looper argument binds to the calling thread's looper, so the
		// answer is handled on the UI thread that started the load.
		pending.put(items, new Handler() {
			public void handleMessage(Message msg) {
				// The answer of a request sent before a newer load of this list.
				if (this != pending.get(items)) {
					return;
				}
				// A message with what 1 is handled as a received answer; any other value is
				// treated as a network failure and shown as a toast.
				if (msg.what == 1) {
					JSONObject json = parseMessage(msg);
					if (json.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
						JSONArray dataArray = getDataArray(json);
						List<Map<String, Object>> loadedItems = parseMapList(dataArray);
						// Items are appended, not replaced, so a fresh load relies on the earlier
						// clear.
						addAllItems(items, loadedItems);
					} else {
						ToastHelper.showToast(getApplicationContext(), json.getString("msg"));
					}
				} else {
					ToastHelper.showToast(getApplicationContext(), ErrorCode.NET_ERROR.getDescription());
				}
				// Both grids are updated whichever list this answer filled; with refresh true both
				// adapters are replaced.
				updateFeeList(refresh);
				updateFlowList(refresh);
				stopRefreshing();
			}
		});
		client.get(sb.toString(), null, pending.get(items));

	}

	private void initFeeRecycler() {
		// Three benefits per row.
		GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
		feeRecycler.setLayoutManager(layoutManager);
		feeAdapter = new TopUpBenefitAdapter(TopUpActivity.this, feeItems);
		feeRecycler.setAdapter(feeAdapter);
	}

	private void initFlowRecycler() {
		GridLayoutManager layoutManager = new GridLayoutManager(TopUpActivity.this, 3);
		flowRecycler.setLayoutManager(layoutManager);
		flowAdapter = new TopUpFlowFunctionAdapter(TopUpActivity.this, flowItems);
		flowRecycler.setAdapter(flowAdapter);
	}

	private String getSavedPhone() {
		// Reads "phone" from the "customer" preferences; a blank result sends onCreate to login.
		return PrefsHelper.getString(getApplicationContext(), "customer", "phone");
	}

	private void setupPhoneWatcher() {
		phoneInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit first clears the carrier tip and the contact name, so a name from the
				// contact picker survives only if it is written after the number.
				tipsView.setText("");
				contactNameView.setText("");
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

				// Only a non-blank, valid number of a recognised carrier shows the real grids;
				// each failing check shows the placeholder layout with its own tip.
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
					// Each accepted edit sends two new requests; answers to requests from earlier
					// edits are then ignored through pending.
					loadBenefits(true, feeItems, feeClassify2Code);
					loadBenefits(true, flowItems, flowClassify2Code);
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
		// The text is set before setupPhoneWatcher adds the listener, so this initial value does
		// not trigger the watcher and each list is loaded once, below.
		phoneInput.setText(this.phone);
		int carrier = CarrierUtils.getCarrier(this.phone);

		// An unrecognised saved number stops here with the tip, and the watcher, grids and contact
		// button are left unset.
		if (carrier == 0) {
			tipsView.setText("无法识别运营商");
			return;
		}

		applyCarrier(carrier);
		setupPhoneWatcher();
		// The adapters must exist before loadBenefits(true) calls clearItems, which notifies them.
		initFeeRecycler();
		initFlowRecycler();
		setupRefresh();

		loadBenefits(true, feeItems, feeClassify2Code);
		loadBenefits(true, flowItems, flowClassify2Code);

		setupContactPicker();
	}

	/**
	 * A pull reloads both grids for the current carrier, as the phone watcher does.
	 */
	private void setupRefresh() {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadBenefits(true, feeItems, feeClassify2Code);
				loadBenefits(true, flowItems, flowClassify2Code);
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

						// A code of 0 marks a picked contact; any other code leaves the input
						// unchanged.
						if (json.getIntValue("code") == 0) {
							// The number goes in first because its watcher clears the name view;
							// the name is written after it, and the new number also sets off the
							// watcher's reload.
							phoneInput.setText(json.getString("phone"));
							contactNameView.setText(json.getString("name"));
						}
					}
				});
			}
		});
	}

	private void applyCarrier(int carrier) {
		// Sets the tip to the carrier's name and all three category codes; carrier values other
		// than 1, 2 and 3 leave the codes as they were.
		if (carrier == 1) {
			tipsView.setText("中国移动");
			classify1Code = "78";
			feeClassify2Code = "82";
			flowClassify2Code = "100";
		} else if (carrier == 2) {
			tipsView.setText("中国联通");
			classify1Code = "79";
			feeClassify2Code = "84";
			flowClassify2Code = "101";
		} else if (carrier == 3) {
			tipsView.setText("中国电信");
			classify1Code = "80";
			feeClassify2Code = "86";
			flowClassify2Code = "102";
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
