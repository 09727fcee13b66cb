/*
 * Shows one order and the actions its status allows. onCreate binds the views and the back button
 * and requests the order detail. The main-thread Handler then fills order number, time, merchant,
 * amounts and address, chooses which action row to show, and builds the list of ordered benefits.
 * The pay, refund, reorder and contact buttons are bound only after that response, since they read
 * orderNo, payAmount, merchantName, merchantId, benefitIds and merchantPhone set by it. Calling
 * the merchant goes through the CALL_PHONE runtime permission, and the grant is handled in
 * onRequestPermissionsResult under request code 1.
 */
package com.callatra.scala.activity.order;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loading.dialog.widget.LoadingDialog;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.OrderStatus;
import com.callatra.scala.enums.ResultCode;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.activity.pay.PayActivity;
import com.callatra.scala.service.OrderSubmitter;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.JsonListHelper;
import com.callatra.scala.util.ListViewHelper;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDetailActivity extends BaseActivity {

    private ListView listView;

    private TextView orderNoView;
    /**
     * orderNo, merchantName, merchantPhone and payAmount are static, so they are shared by every
     * instance of this screen and hold whatever the latest loaded detail wrote.
     */
    private static String orderNo;

    private TextView merchantNameView;
    private static String merchantName;

    private static String merchantPhone;

    private TextView createTimeView;
    private TextView addressView;
    private TextView realValueView;
    private TextView cutDownView;

    /**
     * Set from the detail response and sent with benefitIds when the order is placed again.
     */
    private String merchantId;

    private LinearLayout refundLine;
    private LinearLayout payLine;
    private LinearLayout anotherLine;
    private LinearLayout contactLine;

    private Button payButton;
    private Button refundButton;
    private Button anotherButton;
    private Button contactButton;

    private LinearLayout backButton;

    /**
     * Rows shown by the benefit list; loadDetail appends to it through addBenefits.
     */
    private List<Map<String, Object>> benefitList = new ArrayList<>();

    private OrderExtendAdapter adapter;

    /**
     * Comma-joined benefit ids from the loaded order, read by the reorder button.
     */
    private String benefitIds;

    /**
     * Total fee as BigDecimal.toString(), handed to the pay screen as the "fee" extra.
     */
    private static String payAmount;

    private JSONObject parseResult(Message message) {
        Bundle bundle = message.getData();
        return (JSONObject) JSON.parse(bundle.getString("value"));
    }

    /**
     * Appends each benefitId followed by a comma, so the result keeps a trailing comma: ids 3 and
     * 7 give "3,7,", and an empty list gives an empty string. A missing benefitId is appended as
     * "null".
     */
    private String joinBenefitIds(List<Map<String, Object>> benefitList) {
        StringBuffer benefitIdBuff = new StringBuffer();
        int size = benefitList.size();
        for (int i = 0; i < size; i++) {
            benefitIdBuff.append(benefitList.get(i).get("benefitId")).append(",");
        }

        return benefitIdBuff.toString();
    }

    /**
     * Round-trips the orderExtendList array through JSON text so each element comes back as a map;
     * the array must be present, since a null array fails on toJSONString.
     */
    private List<Map<String, Object>> parseExtendList(JSONObject jsonObject) {
        JSONArray extendArray = (JSONArray) jsonObject.get("orderExtendList");
        return (List<Map<String, Object>>) JSONArray.parse(extendArray.toJSONString());
    }

    private void loadDetail(long id) {
        String token = PrefsHelper.getString(this.getApplicationContext(), "customer", "token");
        String uri = "/order-service/orderAction/getDetail?id=" + id;
        HttpClient.getInstance().get(BuildConfig.SERVER_URL + uri,
                token,
                new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        String msg;
                        // what == 1 means a response body arrived; anything else shows the
                        // network-error text.
                        if (message.what == 1) {
                            JSONObject jsonObject = parseResult(message);
                            int rc = jsonObject.getIntValue("code");
                            if (rc == ApiStatus.SUCCESS.getCode()) {

                                JSONObject data = jsonObject.getJSONObject("data");
                                if (data == null) {
                                    return;
                                }

                                // orderNo is stored before the buttons are bound, because the pay
                                // and refund handlers read it on click.
                                orderNo = data.getString("orderNo");
                                orderNoView.setText(orderNo);

                                // A missing or differently formatted createTime is ignored, and
                                // the time view keeps its layout text.
                                try {
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                                    Date createTime = simpleDateFormat.parse(data.getString("createTime"));
                                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    createTimeView.setText(simpleDateFormat.format(createTime));
                                } catch (Exception e) {

                                }

                                merchantId = data.getString("merchantId");

                                merchantName = data.getString("merchantName");
                                merchantNameView.setText(merchantName);

                                // totalFee must be a numeric string; new BigDecimal throws on null
                                // or non-numeric text, which aborts the rest of this handler.
                                BigDecimal total = new BigDecimal(data.getString("totalFee"));
                                realValueView.setText(total.stripTrailingZeros().toPlainString());

                                payAmount = total.toString();

                                // The saving is face value minus paid total: face 50.00 and fee
                                // 42.50 give 7.50, shown as 7.5. stripTrailingZeros with
                                // toPlainString also prints 10.00 as 10 rather than 1E+1.
                                BigDecimal cutDown = new BigDecimal(data.getString("totalFaceValue")).subtract(total);
                                cutDownView.setText(cutDown.stripTrailingZeros().toPlainString());

                                addressView.setText(data.getString("addressDetail"));
                                merchantPhone = data.getString("merchantPhone");

                                // getInteger returns an Integer that is unboxed here, so a missing
                                // status throws before the list is built.
                                updateButtons(data.getInteger("status"));

                                // This local list shadows the field; its ids are joined first,
                                // then its rows are appended to the field list the adapter shows.
                                List<Map<String, Object>> benefitList = parseExtendList(data);
                                benefitIds = joinBenefitIds(benefitList);
                                addBenefits(benefitList);
                                refreshList();

                                return;
                            }

                            msg = jsonObject.getString("msg");
                            ToastHelper.showToast(OrderDetailActivity.this.getApplicationContext(), msg);
                            return;
                        }

                        msg = ErrorCode.NET_ERROR.getDescription();
                        ToastHelper.showToast(OrderDetailActivity.this.getApplicationContext(), msg);
                    }
                });
    }

    /**
     * Appends rather than replaces, so each successful load adds its rows to those already listed.
     */
    private void addBenefits(List<Map<String, Object>> benefitList) {
        this.benefitList.addAll(benefitList);
    }

    // shows only the action row that fits the order status
    private void updateButtons(int status) {
        // The first branch shows the refund row and the second the pay row. Every other status,
        // including unknown codes, shows the reorder row, and the contact row is shown in all
        // cases.
        if (status == OrderStatus.待消费.getCode()) {
            refundLine.setVisibility(View.VISIBLE);
            bindRefundButton();

            payLine.setVisibility(View.GONE);
            anotherLine.setVisibility(View.GONE);
        } else if (status == OrderStatus.待支付.getCode()) {
            payLine.setVisibility(View.VISIBLE);
            bindPayButton();

            refundLine.setVisibility(View.GONE);
            anotherLine.setVisibility(View.GONE);
        } else {
            anotherLine.setVisibility(View.VISIBLE);
            bindAnotherButton();

            refundLine.setVisibility(View.GONE);
            payLine.setVisibility(View.GONE);
        }

        contactLine.setVisibility(View.VISIBLE);
        bindContactButton();
    }

    private void bindBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderDetailActivity.this.finish();
            }
        });
    }

    /**
     * A fresh adapter is created on every call and wraps the same field list, so no rows are
     * copied.
     */
    private void refreshList() {
        adapter = new OrderExtendAdapter(this.getApplicationContext(), benefitList);
        listView.setAdapter(adapter);
        ListViewHelper.setListViewHeight(listView);
        adapter.notifyDataSetChanged();
    }

    private void bindPayButton() {
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the pay screen the order number, the fee string and the merchant name from
                // the loaded detail.
                Intent intent = new Intent(OrderDetailActivity.this.getApplicationContext(), PayActivity.class);
                intent.putExtra("orderNo", orderNo);
                intent.putExtra("fee", payAmount);
                intent.putExtra("merchantName", merchantName);

                startActivity(intent);
            }
        });
    }

    /**
     * Serializes {"orderNo": orderNo} as UTF-8 JSON for the refund POST.
     */
    private static RequestBody buildRefundBody(String orderNo) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        Map<String, Object> requestMap = new HashMap<String, Object>(1);
        requestMap.put("orderNo", orderNo);
        return RequestBody.create(mediaType, JSON.toJSONString(requestMap));
    }

    private void bindRefundButton() {
        refundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The loading dialog is shown before the request and cancelled first thing in the
                // handler, whatever the outcome.
                final LoadingDialog dialog = new LoadingDialog(OrderDetailActivity.this);
                dialog.showLoading();

                String token = PrefsHelper.getString(OrderDetailActivity.this.getApplicationContext(), "customer", "token");

                String uri = "/order-service/orderAction/refund";
                HttpClient.getInstance().post(BuildConfig.SERVER_URL + uri,
                        token,
                        buildRefundBody(orderNo),
                        new Handler() {
                            @Override
                            public void handleMessage(Message message) {
                                dialog.cancel();

                                String msg;
                                if (message.what == 1) {
                                    JSONObject jsonObject = parseResult(message);
                                    int rc = jsonObject.getIntValue("code");
                                    if (rc == ApiStatus.SUCCESS.getCode()) {
                                        // Sets RESULT_SUCCESS's code as this screen's result; the
                                        // server msg is still shown below, on success as well as
                                        // on failure.
                                        OrderDetailActivity.this.setResult(ResultCode.RESULT_SUCCESS.getCode());
                                        // The order is refunded once; the button takes no second tap.
                                        refundButton.setEnabled(false);
                                    }

                                    msg = jsonObject.getString("msg");
                                    ToastHelper.showToast(OrderDetailActivity.this.getApplicationContext(), msg);
                                    return;
                                }

                                msg = ErrorCode.NET_ERROR.getDescription();
                                ToastHelper.showToast(OrderDetailActivity.this.getApplicationContext(), msg);
                            }
                        });
            }
        });
    }

    private void bindContactButton() {
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCallPermission();
            }
        });
    }

    private void requestCallPermission(){
        // Dialing waits for the permission: when it is not yet granted, the request is made with
        // code 1 and dialMerchant runs from onRequestPermissionsResult instead.
        int checkCallPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if(checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);

            return;
        }

        dialMerchant();
    }

    private void dialMerchant() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        // ACTION_CALL places the call directly; merchantPhone comes from the detail response, and
        // a null value makes the URI "tel:null".
        intent.setData(Uri.parse("tel:" + merchantPhone));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the request in requestCallPermission; a denial or an empty result
            // does nothing further.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    dialMerchant();
                }
                return;
            }
        }
    }

    private void bindAnotherButton() {
        anotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is created but not shown here; it is passed with the token to
                // OrderSubmitter.
                LoadingDialog dialog = new LoadingDialog(OrderDetailActivity.this);

                String token = PrefsHelper.getString(OrderDetailActivity.this.getApplicationContext(), "customer", "token");

                // One buy count of 1, serialized as a JSON list, is sent alongside the
                // comma-joined ids of the loaded order.
                List<Integer> buyCounts = new ArrayList(1);
                buyCounts.add(1);

                OrderSubmitter.submitOrder(OrderDetailActivity.this,
                        dialog,
                        token,
                        merchantId,
                        benefitIds,
                        JsonListHelper.toJsonString(buyCounts),
                        null);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        listView = (ListView) findViewById(R.id.list_view);

        anotherButton = (Button) findViewById(R.id.another);

        refundLine = (LinearLayout) findViewById(R.id.line_refund);
        payLine = (LinearLayout) findViewById(R.id.line_button_goto_pay);
        anotherLine = (LinearLayout) findViewById(R.id.line_another);
        contactLine = (LinearLayout) findViewById(R.id.line_contract_merchant);

        orderNoView = (TextView) findViewById(R.id.order_detail_orderNo);
        createTimeView = (TextView) findViewById(R.id.order_detail_createTime);
        merchantNameView = (TextView) findViewById(R.id.order_detail_merchantName);
        realValueView = (TextView) findViewById(R.id.order_detail_realValue);
        cutDownView = (TextView) findViewById(R.id.order_detail_cunDown);
        addressView = (TextView) findViewById(R.id.order_detail_address);

        payButton = (Button) findViewById(R.id.go_to_pay);
        refundButton = (Button) findViewById(R.id.refund);
        contactButton = (Button) findViewById(R.id.contract_merchant);

        backButton = (LinearLayout) findViewById(R.id.back);

        Intent intent = getIntent();
        String orderIdStr = intent.getStringExtra("orderId");
        // parseLong throws when the "orderId" extra is missing or not a decimal number.
        long orderId = Long.parseLong(orderIdStr);

        bindBackButton();

        // Buttons other than back are bound only when the detail response arrives, so taps before
        // then have no listener.
        loadDetail(orderId);
    }
}
