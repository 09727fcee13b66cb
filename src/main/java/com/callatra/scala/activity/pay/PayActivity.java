/*
 * Lets the user pay an order, passed in through intent extras (order number, fee, merchant name),
 * with either WeChat or Alipay. Tapping an option sets payType and moves the check mark. Tapping
 * pay checks that the chosen app is installed and that a login token is stored, then posts a
 * prepay request. The response is handed to the chosen SDK on a background thread; only the Alipay
 * path reports back, through payHandler on the main thread, which opens PayResultActivity with the
 * fee on success. Back asks through a dialog before leaving.
 */
package com.callatra.scala.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.enums.PayType;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.util.AppInstallChecker;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;
import com.callatra.scala.model.PayResult;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PayActivity extends BaseActivity {

    private TextView feeText;
    private TextView merchantNameText;
    private ImageView wxCheckImage;
    private ImageView aliCheckImage;
    private LinearLayout wxOption;
    private LinearLayout aliOption;
    private Button payButton;

    /**
     * Starts on WeChat to match the default check marks.
     */
    private int payType = PayType.微信支付.getCode();
    private String fee;
    private String orderNo;
    private String merchantName;

    /**
     * Created and registered in onCreate; the WeChat pay thread sends its request through it.
     */
    private IWXAPI wxApi;

    /**
     * The bundle key "value" must hold the text of a JSON object, or the cast throws.
     */
    private JSONObject parseMessage(Message msg) {
        return (JSONObject) JSON.parse(msg.getData().getString("value"));
    }

    private void setupPayButton(final String orderNo) {
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in this order: the chosen app must be present, then a token must be
                // stored, then the pay type must be one of the two known codes; the first failure
                // ends the tap.
                if (payType == PayType.微信支付.getCode()) {
                    if (!AppInstallChecker.isWeChatInstalled(getApplicationContext())) {
                        ToastHelper.showToast(getApplicationContext(), "未安装微信");
                        return;
                    }
                } else {
                    // Alipay presence is judged by whether any installed app can handle the
                    // alipays scheme URI.
                    if (!AppInstallChecker.canHandleUri(getApplicationContext(), "alipays://platformapi/startApp")) {
                        ToastHelper.showToast(getApplicationContext(), "未安装支付宝");
                        return;
                    }
                }

                // The token is read from the "customer" preferences under the key "token". A blank
                // one sends the user to LoginActivity with the login request code, and this tap
                // ends without a request.
                String token = PrefsHelper.getString(getApplicationContext(), "customer", "token");
                if (StringUtils.isBlank(token)) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent, OperationType.login.getCode());

                    return;
                }

                if (!(payType == PayType.微信支付.getCode() || payType == PayType.支付宝支付.getCode())) {
                    ToastHelper.showToast(getApplicationContext(), "请选择支付方式");
                    return;
                }

                String url = "/order-service/orderAction/prePay";
                // The stored token goes with the prepay request. The pay type of this tap goes
                // with it too, and its answer is handed to that type's SDK even if the user picks
                // the other option before it arrives.
                final int payType = PayActivity.this.payType;
                HttpClient.getInstance().post(BuildConfig.SERVER_URL + url, token, buildRequestBody(orderNo, payType), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String hint;
                        // what == 1 means a response arrived; its code field then decides between
                        // the SDK hand-off and the server msg toast.
                        if (msg.what == 1) {
                            JSONObject responseJson = parseMessage(msg);
                            if (responseJson.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {

                                if (payType == PayType.微信支付.getCode()) {
                                    final JSONObject prepayInfo = responseJson.getJSONObject("data");
                                    // Missing data ends silently, with no toast and no SDK call.
                                    if (prepayInfo == null) {
                                        return;
                                    }

                                    Runnable payRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // The prepay id, nonce, timestamp and sign come from
                                            // the server's data; appId, partnerId and packageValue
                                            // are fixed here. extData carries the fee string from
                                            // the intent.
                                            PayReq request = new PayReq();
                                            request.appId = "YOUR_WX_APP_ID";
                                            request.partnerId = "YOUR_WX_PARTNER_ID";
                                            request.prepayId= prepayInfo.getString("prepayId");
                                            request.nonceStr= prepayInfo.getString("nonceStr");
                                            request.timeStamp= prepayInfo.getString("timestamp");
                                            request.packageValue = "Sign=WXPay";
                                            request.sign = prepayInfo.getString("sign");
                                            request.extData = fee;
                                            wxApi.sendReq(request);
                                        }
                                    };

                                    // sendReq runs on a fresh thread; nothing on this path posts
                                    // to payHandler.
                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();

                                } else if (payType == PayType.支付宝支付.getCode()) {
                                    // For Alipay the data field is read as one order-info string
                                    // and passed unchanged to the SDK.
                                    final String orderInfo = responseJson.getString("data");

                                    Runnable payRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            PayTask alipay = new PayTask(PayActivity.this);
                                            // payV2 blocks until the Alipay flow ends, which is
                                            // why it runs on its own thread; it takes this
                                            // activity as its context.
                                            Map<String, String> result = alipay.payV2(orderInfo, true);

                                            // The result map crosses back to the main thread
                                            // through payHandler with what = 1; the handler reads
                                            // only obj.
                                            Message msg = new Message();
                                            msg.what = 1;
                                            msg.obj = result;
                                            payHandler.sendMessage(msg);
                                        }
                                    };

                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();
                                }

                                // After a success response nothing else is shown here; outcomes
                                // come from the SDKs.
                                return;
                            }

                            hint = responseJson.getString("msg");
                        } else {
                            hint = ErrorCode.NET_ERROR.getDescription();
                        }

                        ToastHelper.showToast(getApplicationContext(), hint);
                    }
                });

            }
        });
    }

    /**
     * Builds the prepay body as JSON with three fields: tradeType fixed to "APP", the numeric
     * payType code captured at tap time, and the order number. It is sent as application/json in
     * UTF-8.
     */
    private static RequestBody buildRequestBody(String orderNo, int payType) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        Map<String, Object> data = new HashMap<>(3);
        data.put("tradeType", "APP");
        data.put("payType", payType);
        data.put("orderNo", orderNo);

        String body = JSON.toJSONString(data);
        return RequestBody.create(mediaType, body);
    }

    /**
     * Called last in onCreate, so wxApi exists before any pay tap can reach the WeChat thread.
     */
    private void initWxApi() {
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");
    }

    private void setupAliOption() {
        aliOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each option sets payType and swaps both check images, so exactly one option
                // looks selected and it matches payType.
                payType = PayType.支付宝支付.getCode();
                aliCheckImage.setImageResource(R.drawable.pay_check);
                wxCheckImage.setImageResource(R.drawable.pay_no_check);
            }
        });
    }

    private void setupWxOption() {
        wxOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the Alipay option: selects WeChat and moves the check mark to it.
                payType = PayType.微信支付.getCode();
                wxCheckImage.setImageResource(R.drawable.pay_check);
                aliCheckImage.setImageResource(R.drawable.pay_no_check);
            }
        });
    }

    /**
     * Built as a field initializer with the no-argument Handler constructor, so it binds to the
     * looper of the thread creating the activity, the main thread, and UI work in it is allowed.
     */
    private Handler payHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            // msg.obj must be the Map<String, String> returned by payV2; PayResult wraps it to
            // read its resultStatus.
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);

            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                // Success opens the result screen with the fee string; this activity is not
                // finished and stays on the back stack.
                Intent intent = new Intent(getApplicationContext(), PayResultActivity.class);
                intent.putExtra("fee", fee);
                startActivity(intent);
            } else if (TextUtils.equals(resultStatus, "6001")) {
                //用户中途取消
            } else {
                String hint;
                // 4000, 5000 and 6002 each get their own toast; any other unlisted status returns
                // without a message.
                if (TextUtils.equals(resultStatus, "4000")) {
                    hint = "支付失败";
                } else if (TextUtils.equals(resultStatus, "5000")) {
                    hint = "重复请求";
                } else if (TextUtils.equals(resultStatus, "6002")) {
                    hint = "网络连接出错";
                } else {
                    return;
                }

                ToastHelper.showToast(getApplicationContext(), hint);
            }
        };
    };

    private void showExitDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();

        // The layout is set on the window after show(), replacing the content the AlertDialog
        // built when shown; the transparent background lets the layout's own shape show.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_exit_pay);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // 放弃支付
        TextView giveUpPayButton = (TextView) window.findViewById(R.id.give_up_pay);
        // Giving up closes the dialog and finishes this activity, returning to the screen that
        // started it.
        giveUpPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                finish();
                dialog.dismiss();
            }
        });

        // 继续支付
        TextView continuePayButton = (TextView) window.findViewById(R.id.continue_pay);
        // Continuing only closes the dialog and leaves the pay screen as it was.
        continuePayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        feeText = (TextView)findViewById(R.id.fee);
        merchantNameText = (TextView)findViewById(R.id.merchantName);
        wxCheckImage = (ImageView)findViewById(R.id.wx_pay_check);
        aliCheckImage = (ImageView)findViewById(R.id.ali_pay_check);
        aliOption = (LinearLayout)findViewById(R.id.line_ali_pay);
        wxOption = (LinearLayout)findViewById(R.id.line_wx_pay);
        payButton = (Button)findViewById(R.id.button_pay);

        // Missing extras come back null; fee is shown as given and is also sent on to WeChat and
        // the result screen.
        orderNo = getIntent().getStringExtra("orderNo");
        fee = getIntent().getStringExtra("fee");
        merchantName = getIntent().getStringExtra("merchantName");

        feeText.setText(fee);
        merchantNameText.setText(merchantName);

        setupWxOption();
        setupAliOption();
        setupPayButton(orderNo);

        initWxApi();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, so leaving by Back goes through the exit dialog; other keys keep
        // their default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            showExitDialog();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
