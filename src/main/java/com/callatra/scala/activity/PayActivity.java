/*
 * Lets the user pick WeChat Pay or Alipay for an order given in the launching intent, then asks
 * the gateway's prePay endpoint for payment parameters and hands them to that SDK. The pick lives
 * in payType: the two row listeners set it and the pay button listener reads it. The button
 * listener checks first that the chosen app is installed, then that a login token is stored, and
 * only then sends the request. WeChat gets a PayReq through the IWXAPI registered in onCreate.
 * Alipay runs payV2 on a worker thread and posts its result map to aliPayHandler, which opens
 * PayResultActivity or shows a toast.
 */
package com.callatra.scala.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.callatra.scala.R;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.PayType;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.model.PayResult;
import com.callatra.scala.utils.ExAppUtil;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PayActivity extends AppCompatActivity {

    private TextView textViewFee;
    private TextView textViewMerchantName;

    private ImageView imageViewWx;
    private ImageView imageViewAli;

    private LinearLayout lineAliPay;
    private LinearLayout lineWxPay;

    private Button buttonPay;

    /**
     * Order number, fee text and merchant name are copied from intent extras in onCreate and never
     * change after that.
     */
    private String orderNo;
    private String fee;
    private String merchantName;
    /**
     * Created and registered in registerIwxapi; the WeChat pay thread uses it, so it must exist
     * before any pay click.
     */
    private IWXAPI iwxapi;

    /**
     * Defaults to the WeChat code, so pressing pay without touching either row takes the WeChat
     * path.
     */
    private int payType = PayType.微信支付.getCode();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        textViewFee = (TextView) findViewById(R.id.fee);
        textViewMerchantName = (TextView) findViewById(R.id.merchantName);

        imageViewWx = (ImageView) findViewById(R.id.wx_pay_check);
        imageViewAli = (ImageView) findViewById(R.id.ali_pay_check);

        lineAliPay = (LinearLayout) findViewById(R.id.line_ali_pay);
        lineWxPay = (LinearLayout) findViewById(R.id.line_wx_pay);

        buttonPay = (Button) findViewById(R.id.button_pay);
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A missing orderNo extra is null here, and StringBuilder later appends it to the prePay
        // URL as the text null.
        orderNo = getIntent().getStringExtra("orderNo");
        fee = getIntent().getStringExtra("fee");
        merchantName = getIntent().getStringExtra("merchantName");

        textViewFee.setText(fee);
        textViewMerchantName.setText(merchantName);

        setLineWxPay();
        setLineAliPay();
        // Passes the order number as a parameter, and the click listener captures it; the
        // parameter shadows the field of the same name.
        setPayOnClickListener(orderNo);

        registerIwxapi();
    }

    private void registerIwxapi() {
        // The same app id string is used for createWXAPI, registerApp and PayReq.appId, so all
        // three must be changed together.
        iwxapi = WXAPIFactory.createWXAPI(this.getApplicationContext(), "YOUR_WX_APP_ID");
        iwxapi.registerApp("YOUR_WX_APP_ID");
    }

    private void setLineAliPay() {
        lineAliPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener and the WeChat one mirror each other: each sets its own code and
                // swaps the two check icons, so only one icon shows as checked.
                payType = PayType.支付宝支付.getCode();
                imageViewAli.setImageResource(R.drawable.pay_check);
                imageViewWx.setImageResource(R.drawable.pay_no_check);
            }
        });
    }

    private void setLineWxPay() {
        lineWxPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = PayType.微信支付.getCode();
                imageViewWx.setImageResource(R.drawable.pay_check);
                imageViewAli.setImageResource(R.drawable.pay_no_check);
            }
        });
    }

    private void setPayOnClickListener(String orderNo) {
        buttonPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The install check runs before the token check, so a user without the chosen app
                // is stopped before being sent to login.
                if (payType == PayType.微信支付.getCode()) {
                    if (!ExAppUtil.isWeiXinInstalled(getApplicationContext())) {
                        Toast toast = Toast.makeText(getApplicationContext(), "未安装微信", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 500);
                        toast.show();
                        return;
                    }
                } else {
                    // Alipay detection is delegated to ExAppUtil with this URI scheme.
                    if (!ExAppUtil.isInstallAliPay(getApplicationContext(), "alipays://platformapi/startApp")) {
                        Toast toast = Toast.makeText(getApplicationContext(), "未安装支付宝", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 500);
                        toast.show();
                        return;
                    }
                }

                // A null, empty or whitespace-only token counts as logged out. The user is sent to
                // LoginActivity, and this click is not replayed afterwards, so pay must be pressed
                // again.
                String token = PrefsHelper.getString(getApplicationContext(), "customer", "token");
                if (StringUtils.isBlank(token)) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent, OperationType.login.getCode());
                    return;
                }

                // Rejects any payType other than the two codes the row listeners assign.
                if (payType != PayType.微信支付.getCode() && payType != PayType.支付宝支付.getCode()) {
                    Toast toast = Toast.makeText(getApplicationContext(), "请选择支付方式", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 500);
                    toast.show();
                    return;
                }

                // 应答交给本次点击所选的支付方式
                final int payType = PayActivity.this.payType;
                // With orderNo "A1" this builds
                // "/order-service/orderAction/prePay?tradeType=APP&orderNo=A1&payType=" followed
                // by the selected code; orderNo is appended without URL encoding.
                String url = new StringBuilder()
                        .append("/order-service/orderAction/prePay")
                        .append("?tradeType=APP")
                        .append("&orderNo=").append(orderNo)
                        .append("&payType=").append(payType)
                        .toString();
                // The Handler is created inside a click callback on the main thread, so
                // handleMessage runs there and can show toasts. A what of 1 carries a response
                // body; any other value is reported as a network error.
                HttpClient.getInstance().get("http://203.0.113.10:8100/gateway" + url, token, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            JSONObject jsonObject = getResponseJson(msg);
                            // Only a code equal to ApiStatus.SUCCESS goes on to payment; any other
                            // code shows the server's msg text.
                            if (jsonObject.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                                if (payType == PayType.微信支付.getCode()) {
                                    // For WeChat, data is an object holding prepayId, nonceStr,
                                    // timestamp and sign. App id, partner id and package value are
                                    // fixed in the request.
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    Runnable wxPayRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            PayReq req = new PayReq();
                                            req.appId = "YOUR_WX_APP_ID";
                                            req.partnerId = "YOUR_WX_PARTNER_ID";
                                            req.prepayId = data.getString("prepayId");
                                            req.nonceStr = data.getString("nonceStr");
                                            req.timeStamp = data.getString("timestamp");
                                            req.packageValue = "Sign=WXPay";
                                            req.sign = data.getString("sign");
                                            // The fee string is sent along in extData.
                                            req.extData = fee;
                                            iwxapi.sendReq(req);
                                        }
                                    };
                                    Thread wxPayThread = new Thread(wxPayRunnable);
                                    wxPayThread.start();
                                } else if (payType == PayType.支付宝支付.getCode()) {
                                    // For Alipay, data is read as a plain string and passed
                                    // unchanged to payV2 as the order info.
                                    String orderInfo = jsonObject.getString("data");
                                    Runnable aliPayRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // payV2 blocks until the Alipay flow returns, which is
                                            // why it runs on its own thread and reports back
                                            // through a Message instead of touching views.
                                            PayTask alipay = new PayTask(PayActivity.this);
                                            Map<String, String> result = alipay.payV2(orderInfo, true);
                                            Message msg = new Message();
                                            msg.what = 1;
                                            msg.obj = result;
                                            // aliPayHandler is built during field initialization
                                            // on the main thread, so the result map is handled on
                                            // the UI thread.
                                            aliPayHandler.sendMessage(msg);
                                        }
                                    };
                                    Thread thread = new Thread(aliPayRunnable);
                                    thread.start();
                                }
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 500);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.NET_ERROR.getDescription(), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 500);
                            toast.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the "value" string from the message bundle and casts the parsed result, so a body that
     * parses to a JSON array would throw ClassCastException.
     */
    private JSONObject getResponseJson(Message msg) {
        String value = msg.getData().getString("value");
        return (JSONObject) JSON.parse(value);
    }

    /**
     * Dispatches on the Alipay result status string. "9000" opens PayResultActivity with the fee;
     * "4000", "5000" and "6002" each show a toast; "6001" and any other status do nothing.
     */
    private Handler aliPayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            String resultStatus = payResult.getResultStatus();
            if (TextUtils.equals(resultStatus, "9000")) {
                Intent intent = new Intent(getApplicationContext(), PayResultActivity.class);
                intent.putExtra("fee", fee);
                startActivity(intent);
            } else if (TextUtils.equals(resultStatus, "4000")) {
                Toast toast = Toast.makeText(getApplicationContext(), "支付失败", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 500);
                toast.show();
            } else if (TextUtils.equals(resultStatus, "5000")) {
                Toast toast = Toast.makeText(getApplicationContext(), "重复请求", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 500);
                toast.show();
            } else if (TextUtils.equals(resultStatus, "6001")) {
                // 6001 不做提示
            } else if (TextUtils.equals(resultStatus, "6002")) {
                Toast toast = Toast.makeText(getApplicationContext(), "网络连接出错", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 500);
                toast.show();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitPayAlert();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitPayAlert() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // show() runs before setContentView on the window, so the custom layout replaces the one
        // AlertDialog installs when it is first shown.
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.view_exit_pay_dialog);

        TextView giveUpPay = (TextView) window.findViewById(R.id.give_up_pay);
        giveUpPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Giving up shows a toast, closes the dialog and goes to MainActivity; this
                // activity is never finished directly.
                Toast toast = Toast.makeText(getApplicationContext(), "支付未完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 500);
                toast.show();

                alertDialog.dismiss();
                backToMine();
            }
        });

        TextView continuePay = (TextView) window.findViewById(R.id.continue_pay);
        continuePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continuing only closes the dialog and leaves the payment screen as it was.
                alertDialog.cancel();
            }
        });
    }

    private void backToMine() {
        Intent intent = new Intent(PayActivity.this, MainActivity.class);
        // CLEAR_TOP closes the activities above an existing MainActivity in the task, and
        // SINGLE_TOP delivers the intent to that instance instead of creating another; the
        // "fragment" extra carries "mine".
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fragment", "mine");
        startActivity(intent);
    }
}
