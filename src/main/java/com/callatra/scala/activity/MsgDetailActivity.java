/*
 * Shows the detail of one message. onCreate binds the two text views, hides the action bar, locks
 * portrait, reads the message id from the launching intent and starts the request. The request
 * goes through HttpClient with the stored customer token, and its result comes back as a Handler
 * message whose bundle holds the JSON body under "value". On a success code the merchant name and
 * message content fill the views. Otherwise a centered toast shows either the server's msg or the
 * network error description.
 */
package com.callatra.scala.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.R;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.wega.library.loadingDialog.LoadingDialog;

public class MsgDetailActivity extends AppCompatActivity {
    private long msgId;
    private TextView merchantName;
    private TextView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail);
        this.merchantName = (TextView) findViewById(R.id.msg_detail_merchantName);
        this.content = (TextView) findViewById(R.id.msg_detail_content);
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The id arrives as a string extra, so a missing or non-numeric value makes parseLong
        // throw and onCreate fails before any request is sent.
        this.msgId = Long.parseLong(getIntent().getStringExtra("msgId"));

        getMsgDetail();
    }

    private void getMsgDetail() {
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.loading();
        String token = PrefsHelper.getString(getApplicationContext(), "customer", "token");
        String url = "/msg-service/msgAction/getDetail?id=" + msgId;
        // The Handler is created on the main thread during onCreate, so handleMessage runs there
        // and can update the views directly.
        HttpClient.getInstance().get("http://203.0.113.10:8100/gateway" + url, token, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Cancelling is wrapped so that any exception while closing the dialog does
                    // not stop the response handling below.
                    loadingDialog.cancel();
                } catch (Exception e) {
                }
                // A what of 1 means a response body arrived; any other value is treated as a
                // network failure.
                if(msg.what == 1) {
                    JSONObject result = getResponseJson(msg);
                    int code = result.getIntValue("code");
                    if(code == ApiStatus.SUCCESS.getCode()) {
                        JSONObject data = result.getJSONObject("data");
                        merchantName.setText(data.getString("merchantName"));
                        content.setText(String.valueOf(data.getString("msgContent")));
                    } else {
                        // 提示操作失败
                        Toast toast = Toast.makeText(getApplicationContext(), result.getString("msg"),Toast.LENGTH_LONG);
                        // The toast is centered and pushed 500 pixels down, the same placement
                        // used by every toast in these screens.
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

    // 从响应的json字符串中获取json对象
    private JSONObject getResponseJson(Message msg) {
        // fastjson parses the body string; the cast holds only when the body is a JSON object, not
        // an array or scalar.
        return (JSONObject) JSON.parse(msg.getData().getString("value"));
    }
}
