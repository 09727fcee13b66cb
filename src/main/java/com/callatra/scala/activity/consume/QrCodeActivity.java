/*
 * Displays a QR code for an order's consume link, along with the fee passed in the starting
 * intent. It then polls the server on a background thread until the order is reported consumed,
 * and opens ConsumeResultActivity when it is. onCreate reads the extras, draws the code and starts
 * refreshThread, and the polling loop calls checkConsumed, whose responses are handled on the main
 * looper. Any key press or unconsumed touch interrupts the thread and closes the screen. The
 * refreshThread field is how those handlers and the response handler stop polling.
 */
package com.callatra.scala.activity.consume;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.QrCodeGenerator;

import org.apache.commons.lang3.StringUtils;

public class QrCodeActivity extends Activity {

    private String orderNo;
    private String consumeCode;
    private ImageView qrImage;
    private TextView feeText;
    private Thread refreshThread;

    /**
     * Reads the raw response text from the message's "value" bundle entry; the cast assumes the
     * body is a JSON object.
     */
    private JSONObject parseResponse(Message message) {
        Bundle data = message.getData();
        String json = data.getString("value");
        return (JSONObject) JSON.parse(json);
    }

    private void checkConsumed() {
        String apiPath = "/order-service/consumeAction/checkIsConsumed?orderNo="
                + orderNo;
        HttpClient httpClient = HttpClient.getInstance();
        // The Handler is bound to the main looper, so handleMessage and the startActivity it may
        // call run on the UI thread, even though this method is only called from the polling
        // thread.
        httpClient.get(BuildConfig.SERVER_URL + apiPath, null, new Handler(getApplicationContext()
                .getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only a message with what == 1 is examined; other messages are ignored and
                // polling goes on.
                if (msg.what == 1) {
                    JSONObject jsonObject = parseResponse(msg);
                    int code = jsonObject.getIntValue("code");
                    if (code == ApiStatus.SUCCESS.getCode()) {
                        // The interrupt stops the loop: the next sleep in pollTask throws, and run
                        // returns without calling finish().
                        refreshThread.interrupt();
                        Intent intent = new Intent(getApplicationContext(),
                                ConsumeResultActivity.class);

                        startActivity(intent);
                    }
                }
            }
        });
    }

    // Polls every 3 seconds, up to 10 times, whether the order was consumed
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Gives the polling thread its own Looper, which the quit and loop calls after the
            // loop rely on; prepare may run once per thread, and each Thread made in onCreate runs
            // this only once.
            Looper.prepare();
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupt that arrives while checkConsumed runs only sets the flag, so
                    // the next sleep throws at once and the thread still exits here.
                    return;
                }
                checkConsumed();
            }
            // Reached only after all 10 checks, about 30 seconds of sleeping (10 × 3000 ms), have
            // passed without an interrupt.
            finish();
            // Nothing is left for this looper to run, so it quits first and loop() returns at
            // once, letting the thread end.
            Looper.myLooper().quit();
            Looper.loop();
        }
    };

    private void showQrCode(String orderNo, String consumeCode) {
        // A blank consumeCode leaves the image empty, though onCreate still starts polling.
        if (StringUtils.isNotBlank(consumeCode)) {
            StringBuffer url = new StringBuffer();
            // For orderNo A1 and consumeCode C2, the encoded text is SERVER_URL followed by
            // /order-service/consumeAction/consume?orderNo=A1&consumeCode=C2.
            url.append(BuildConfig.SERVER_URL)
                    .append("/order-service/consumeAction/consume?")
                    .append("orderNo=").append(orderNo)
                    .append("&consumeCode=").append(consumeCode);

            Bitmap qrBitmap = QrCodeGenerator.createQrCode(url.toString());
            qrImage.setImageBitmap(qrBitmap);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        qrImage = (ImageView) findViewById(R.id.image_qrCode);
        feeText = (TextView) findViewById(R.id.textView_fee);

        orderNo = getIntent().getStringExtra("orderNo");
        consumeCode = getIntent().getStringExtra("consumeCode");
        feeText.setText(getIntent().getStringExtra("fee"));

        showQrCode(orderNo, consumeCode);

        refreshThread = new Thread(pollTask);
        refreshThread.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, not only Back, stops polling and closes the screen before the default key
        // handling runs.
        refreshThread.interrupt();
        finish();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        refreshThread.interrupt();
        finish();
        // Returning true marks the touch as handled; only touches that no child view consumed
        // reach this method.
        return true;
    }
}
