/*
 * Shows one order and offers the bottom action that its status allows. onCreate binds the views,
 * reads "orderId" from the intent and calls getOrderDetail. Its Handler fills the header fields
 * and keeps the order number, fee, merchant name and phone in static fields. It then chooses the
 * buttons through setDiffFunctionButton and loads the extension rows into the ListView. The
 * listeners are attached only after that response, so those fields are set before any click reads
 * them. Calling the merchant passes a CALL_PHONE permission check, and its result comes back
 * through onRequestPermissionsResult under request code 1.
 */
package com.callatra.scala.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.R;
import com.callatra.scala.activity.pay.PayActivity;
import com.callatra.scala.adapter.OrderExtendListAdapter;
import com.callatra.scala.enums.ResultCode;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.OrderStatus;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.service.OrderSubmitter;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ListViewHelper;
import com.wega.library.loadingDialog.LoadingDialog;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OrderDetailActivity extends AppCompatActivity {
    private ListView orderExtendView;
    private OrderExtendListAdapter orderExtendListAdapter;
    /**
     * Backing list for the adapter; detail rows are appended to it, and a new adapter is built
     * around it on each refresh.
     */
    private List<Map<String, Object>> orderExtendListForShow = new ArrayList<>();
    private Button buttonGoToPay;
    private Button buttonRefund;
    private Button buttonAnother;
    private Button contactMerchant;
    private LinearLayout lineRefund;
    private LinearLayout linearGotoPay;
    private LinearLayout lineAnother;
    private LinearLayout lineContactMerchant;
    private TextView orderDetailOrderNo;
    private TextView createTime;
    private TextView orderDetailMerchantName;
    private TextView realValue;
    private TextView cutDown;
    private TextView address;
    /**
     * These are static, so they are shared by every instance of this activity and hold the most
     * recently loaded order; the pay, refund and call handlers read them.
     */
    private static String orderNo;
    private static String fee;
    private static String merchantName;
    private static String merchantPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        this.orderExtendView = (ListView) findViewById(R.id.list_view);
        this.buttonAnother = (Button) findViewById(R.id.another);
        this.lineRefund = (LinearLayout) findViewById(R.id.line_refund);
        this.linearGotoPay = (LinearLayout) findViewById(R.id.line_button_goto_pay);
        this.lineAnother = (LinearLayout) findViewById(R.id.line_another);
        this.lineContactMerchant = (LinearLayout) findViewById(R.id.line_contract_merchant);
        this.orderDetailOrderNo = (TextView) findViewById(R.id.order_detail_orderNo);
        this.createTime = (TextView) findViewById(R.id.order_detail_createTime);
        this.orderDetailMerchantName = (TextView) findViewById(R.id.order_detail_merchantName);
        this.realValue = (TextView) findViewById(R.id.order_detail_realValue);
        this.cutDown = (TextView) findViewById(R.id.order_detail_cunDown);
        this.address = (TextView) findViewById(R.id.order_detail_address);
        this.buttonGoToPay = (Button) findViewById(R.id.go_to_pay);
        this.buttonRefund = (Button) findViewById(R.id.refund);
        this.contactMerchant = (Button) findViewById(R.id.contract_merchant);
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        long orderId = Long.parseLong(getIntent().getStringExtra("orderId"));
        getOrderDetail(orderId);
    }

    // 根据状态设置不同的下方功能按钮
    private void setDiffFunctionButton(int status) {
        if(status == OrderStatus.待消费.getCode()) {
            // 添加退款点击监听事件
            lineRefund.setVisibility(View.VISIBLE);
            setRefundOnClickListener();
            linearGotoPay.setVisibility(View.GONE);
            lineAnother.setVisibility(View.GONE);
        } else if(status == OrderStatus.待支付.getCode()) {
            // 添加去支付点击监听事件
            linearGotoPay.setVisibility(View.VISIBLE);
            setGoToPayOnClickListener();
            lineRefund.setVisibility(View.GONE);
            lineAnother.setVisibility(View.GONE);
        } else {
            // 添加再来一单点击监听事件
            lineAnother.setVisibility(View.VISIBLE);
            setAnotherOnClickListener();
            lineRefund.setVisibility(View.GONE);
            linearGotoPay.setVisibility(View.GONE);
        }

        // The contact-merchant row is shown for every status.
        lineContactMerchant.setVisibility(View.VISIBLE);
        setContactMerchantOnClickListener();
    }

    // 从服务端获取订单的详情
    private void getOrderDetail(long orderId) {
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.loading();
        String token = PrefsHelper.getString(getApplicationContext(), "customer", "token");
        String url = "/order-service/orderAction/getDetail?id=" + orderId;
        HttpClient.getInstance().get("http://203.0.113.10:8100/gateway" + url, token, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.cancel();
                } catch (Exception e) {
                }
                if(msg.what == 1) {
                    JSONObject result = getResponseJson(msg);
                    int code = result.getIntValue("code");
                    if(code == ApiStatus.SUCCESS.getCode()) {
                        JSONObject data = result.getJSONObject("data");
                        String orderNoText = data.getString("orderNo");
                        orderDetailOrderNo.setText(orderNoText);
                        orderNo = orderNoText;
                        try {
                            // Reads a timestamp with a 'T' separator and milliseconds, and
                            // rewrites it with a space and seconds precision. On a parse failure
                            // the exception is swallowed and the view keeps its layout text.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                            Date createdAt = simpleDateFormat.parse(data.getString("createTime"));
                            createTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(createdAt));
                        } catch (Exception e) {}
                        String merchantNameText = data.getString("merchantName");
                        orderDetailMerchantName.setText(merchantNameText);
                        merchantName = merchantNameText;
                        // new BigDecimal throws if "totalFee" is missing or not numeric. Example:
                        // "18.50" displays as 18.5, while fee keeps the unstripped "18.50" for the
                        // pay screen.
                        BigDecimal totalFeeDecimal = new BigDecimal(data.getString("totalFee"));
                        realValue.setText(totalFeeDecimal.stripTrailingZeros().toPlainString());
                        fee = totalFeeDecimal.toString();
                        BigDecimal totalFaceValueDecimal = new BigDecimal(data.getString("totalFaceValue"));
                        // The discount is face value minus fee. Example: 20.00 − 18.50 = 1.50,
                        // shown as 1.5; equal values give 0.00, shown as 0.
                        cutDown.setText(totalFaceValueDecimal.subtract(totalFeeDecimal).stripTrailingZeros().toPlainString());
                        address.setText(data.getString("addressDetail"));
                        merchantPhone = data.getString("merchantPhone");

                        // getInteger returns an Integer, and unboxing it into the int parameter
                        // throws if "status" is absent.
                        setDiffFunctionButton(data.getInteger("status"));

                        // Rows are appended to the existing list, not replacing it.
                        addToDataSet(getModelList(data)); // 将orderExtendList中元素添加到数据集中
                        refreshOrderExtendList(); // 刷新表格
                    } else {
                        // 提示操作失败
                        Toast toast = Toast.makeText(getApplicationContext(), result.getString("msg"),Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 500);
                        toast.show();
                    }
                } else {
                   // 提示操作失败
                    Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.NET_ERROR.getDescription(),Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 500);
                    toast.show();
                }
            }
        });
    }

    // 从json对象中获取数据库实体集合
    private List<Map<String, Object>> getModelList(JSONObject jsonObject) {
        // The JSONArray is serialized and parsed again into a fresh list. Its elements are
        // JSONObjects, which implement Map, so the unchecked cast holds. A missing
        // "orderExtendList" leaves jsonArray null and throws here.
        JSONArray jsonArray = (JSONArray) jsonObject.get("orderExtendList");
        String jsonString = jsonArray.toJSONString();
        return (List<Map<String, Object>>) JSONArray.parse(jsonString);
    }

    // 刷新表格
    private void refreshOrderExtendList() {
        this.orderExtendListAdapter = new OrderExtendListAdapter(getApplicationContext(), this.orderExtendListForShow);
        this.orderExtendView.setAdapter(this.orderExtendListAdapter);
        // The helper recomputes the ListView height from the adapter's current rows, so it must
        // run after setAdapter.
        ListViewHelper.setListViewHeight(this.orderExtendView);
        this.orderExtendListAdapter.notifyDataSetChanged();
    }

    // 从响应的json字符串中获取json对象
    private JSONObject getResponseJson(Message msg) {
        return (JSONObject) JSON.parse(msg.getData().getString("value"));
    }

    // 将新的元素集合添加到数据集
    private void addToDataSet(List<Map<String, Object>> items) {
        this.orderExtendListForShow.addAll(items);
    }

    // 去支付按钮点击监听事件
    private void setGoToPayOnClickListener() {
        buttonGoToPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pay screen receives the static order number, fee string and merchant name
                // that the detail response stored.
                Intent intent = new Intent(getApplicationContext(), PayActivity.class);
                intent.putExtra("orderNo", orderNo);
                intent.putExtra("fee", fee);
                intent.putExtra("merchantName", merchantName);
                startActivity(intent);
            }
        });
    }

    // 退款按钮点击监听事件
    private void setRefundOnClickListener() {
        buttonRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingDialog loadingDialog = new LoadingDialog(OrderDetailActivity.this);
                loadingDialog.loading();
                String token = PrefsHelper.getString(getApplicationContext(), "customer", "token");
                // The refund is requested by order number, not by the numeric id used to load the
                // detail.
                String url = "/order-service/orderAction/refund?orderNo=" + orderNo;
                HttpClient.getInstance().get("http://203.0.113.10:8100/gateway" + url, token, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Unlike in the detail request, this cancel is not guarded, so an
                        // exception here would stop the rest of the handler.
                        loadingDialog.cancel();
                        if(msg.what == 1) {
                            JSONObject result = getResponseJson(msg);
                            int code = result.getIntValue("code");
                            String operationMsg = result.getString("msg");
                            if(code == ApiStatus.SUCCESS.getCode()) {
                                // This result code reaches whichever activity started this one for
                                // a result once the screen finishes.
                                setResult(ResultCode.RESULT_SUCCESS.getCode());
                                // 已退款，不能再次退款
                                buttonRefund.setEnabled(false);
                                Toast toast = Toast.makeText(getApplicationContext(), operationMsg,Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 500);
                                toast.show();
                            } else {
                                // 提示操作失败
                                Toast toast = Toast.makeText(getApplicationContext(), operationMsg,Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 500);
                                toast.show();
                            }
                        } else {
                            // 提示操作失败
                            Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.NET_ERROR.getDescription(),Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 500);
                            toast.show();
                        }
                    }
                });
            }
        });
    }

    // 联系商家按钮点击监听事件
    private void setContactMerchantOnClickListener() {
        contactMerchant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeCall();
            }
        });
    }

    // 去拨打商家电话
    private void takeCall() {
        if (ContextCompat.checkSelfPermission(OrderDetailActivity.this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // The request code 1 must match the check in onRequestPermissionsResult, or the call
            // never starts after the permission is granted.
            ActivityCompat.requestPermissions(OrderDetailActivity.this,
                    new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else {
            openPhone();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1){
            // An empty grantResults array or a denial does nothing, so the call only starts once
            // the permission is actually granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                openPhone();
            }
        }
    }

    private void openPhone() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        // ACTION_CALL places the call directly without a dialer confirmation, which is why
        // CALL_PHONE is required. A null phone produces "tel:null".
        intent.setData(Uri.parse("tel:" + merchantPhone));
        startActivity(intent);
    }

    // 再来一单按钮点击监听事件
    private void setAnotherOnClickListener() {
        buttonAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reorder goes through OrderSubmitter with a different LoadingDialog class and
                // fixed arguments. It uses none of this order's stored fields.
                com.loading.dialog.widget.LoadingDialog dialog = new com.loading.dialog.widget.LoadingDialog(OrderDetailActivity.this);
                String token = PrefsHelper.getString(getApplicationContext(), "customer", "token");
                OrderSubmitter.submitOrder(getApplicationContext(), dialog, token, "", "", "[1]", null);
            }
        });
    }
}
