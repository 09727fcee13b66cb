/*
 * Shows a QR code for an order's consume link and polls the gateway until the order is reported
 * consumed, then opens ConsumeResultActivity. A background thread runs checkIsConsumed every two
 * seconds while isFinish is false. The success handler, a touch on the activity and onDestroy all
 * set isFinish, which stops the loop.
 */
package com.callatra.scala.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.R;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.utils.QRCodeUtil;

import org.apache.commons.lang3.StringUtils;

public class QrCodeActivity extends Activity {

    private LinearLayout lineQrCode;
    private ImageView imageViewQrCode;
    private TextView textViewFee;

    private String orderNo;
    private String consumeCode;

    /**
     * Shared between the polling thread and the main thread; the loop tests it before each sleep.
     */
    private boolean isFinish = false;

    /**
     * The first check comes about two seconds after start. Each pass fires a request without
     * waiting for its reply, so several requests can be pending at once. Any exception, such as an
     * interrupt during sleep, ends polling silently.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (!isFinish) {
                    Thread.sleep(2000);
                    checkIsConsumed();
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        lineQrCode = (LinearLayout) findViewById(R.id.line_qrCode);
        imageViewQrCode = (ImageView) findViewById(R.id.image_qrCode);
        textViewFee = (TextView) findViewById(R.id.textView_fee);

        orderNo = getIntent().getStringExtra("orderNo");
        consumeCode = getIntent().getStringExtra("consumeCode");
        textViewFee.setText(getIntent().getStringExtra("fee"));

        // 设置二维码内容
        setQrCode(orderNo, consumeCode);

        // 开启一个线程来判断是否消费完成
        // 如果服务端返回已消费，跳转到 结果页
        new Thread(runnable).start();
    }

    private void checkIsConsumed() {
        String url = new StringBuilder()
                .append("/order-service/consumeAction/checkIsConsumed")
                .append("?orderNo=").append(orderNo)
                .toString();
        // Called from the polling thread, which has no Looper, so the Handler is bound explicitly
        // to the main looper; replies are therefore handled on the UI thread.
        HttpClient.getInstance().get("http://203.0.113.10:8100/gateway" + url, null, new Handler(getApplicationContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    JSONObject jsonObject = getResponseJson(msg);
                    if (jsonObject.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                        synchronized (this) {
                            // All replies are handled one at a time on the main thread, so only
                            // the first success starts ConsumeResultActivity and later successes
                            // return here. Non-success codes and failed requests are ignored, and
                            // polling continues.
                            if (isFinish) {
                                return;
                            }
                            isFinish = true;
                            Intent intent = new Intent(getApplicationContext(), ConsumeResultActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same parsing as in PayActivity: the "value" bundle string is parsed and cast to JSONObject.
     */
    private JSONObject getResponseJson(Message msg) {
        String value = msg.getData().getString("value");
        return (JSONObject) JSON.parse(value);
    }

    /**
     * 设置二维码图片
     */
    private void setQrCode(String orderNo, String consumeCode) {
        // With a blank consumeCode no image is set, but polling still runs. With orderNo "A1" and
        // consumeCode "C9", the encoded text is the gateway base plus
        // "/order-service/consumeAction/consume?orderNo=A1&consumeCode=C9".
        if (StringUtils.isNotBlank(consumeCode)) {
            StringBuffer qrCodeContent = new StringBuffer()
                    .append("http://203.0.113.10:8100/gateway")
                    .append("/order-service/consumeAction/consume?")
                    .append("orderNo=").append(orderNo)
                    .append("&consumeCode=").append(consumeCode);
            imageViewQrCode.setImageBitmap(QRCodeUtil.createQrCode(qrCodeContent.toString()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch stops polling and closes the screen; returning true marks the touch as
        // consumed.
        isFinish = true;
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // 返回键等其他方式离开时也停止轮询
        isFinish = true;
        super.onDestroy();
    }
}
