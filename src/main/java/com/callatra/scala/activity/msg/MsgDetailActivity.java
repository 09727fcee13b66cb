/*
 * Shows one message's detail. onCreate reads the message id from a string extra, wires the back
 * button, then requests the detail from the message service using the stored customer token. The
 * response arrives on a Handler created on the main thread, so handleMessage can fill the type,
 * merchant and content views directly. A non-success code shows the server's msg as a toast, and a
 * transport failure shows the network-error text.
 */
package com.callatra.scala.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;

public class MsgDetailActivity extends BaseActivity {

    /**
     * Set once in onCreate from the "msgId" extra and appended to the detail query string.
     */
    private long msgId;

    private TextView merchantNameView;
    private TextView typeView;
    private TextView contentView;
    private LinearLayout backButton;

    /**
     * Reads the JSON text that HttpClient placed under "value" in the message bundle; the cast
     * assumes the body is a JSON object, not an array.
     */
    private JSONObject parseResult(Message message) {
        Bundle bundle = message.getData();
        return (JSONObject) JSON.parse(bundle.getString("value"));
    }

    private void bindBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MsgDetailActivity.this.finish();
            }
        });
    }

    private void loadDetail() {
        String token = PrefsHelper.getString(this.getApplicationContext(), "customer", "token");
        String uri = "/msg-service/msgAction/getDetail?id=" + msgId;
        HttpClient.getInstance().get(BuildConfig.SERVER_URL + uri,
                token,
                new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        String msg;
                        // what == 1 marks a delivered response; any other value is treated as a
                        // network failure and falls through to the toast at the end.
                        if (message.what == 1) {
                            JSONObject jsonObject = parseResult(message);
                            int rc = jsonObject.getIntValue("code");
                            if (rc == ApiStatus.SUCCESS.getCode()) {

                                JSONObject data = jsonObject.getJSONObject("data");
                                // A success code with no data object leaves the views as laid out
                                // and shows no toast.
                                if (data == null) {
                                    return;
                                }

                                typeView.setText(data.getString("type"));
                                merchantNameView.setText(data.getString("merchantName"));
                                // String.valueOf turns a missing msgContent into the text "null"
                                // instead of passing null to setText.
                                contentView.setText(String.valueOf(data.getString("msgContent")));

                                return;
                            }

                            msg = jsonObject.getString("msg");
                            ToastHelper.showToast(MsgDetailActivity.this.getApplicationContext(), msg);
                            return;
                        }

                        msg = ErrorCode.NET_ERROR.getDescription();
                        ToastHelper.showToast(MsgDetailActivity.this.getApplicationContext(), msg);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail);

        merchantNameView = (TextView) findViewById(R.id.msg_detail_merchantName);
        typeView = (TextView) findViewById(R.id.msg_type);
        contentView = (TextView) findViewById(R.id.msg_detail_content);
        backButton = (LinearLayout) findViewById(R.id.back);

        Intent intent = getIntent();
        String msgIdStr = intent.getStringExtra("msgId");
        // Long.parseLong throws NumberFormatException when the extra is absent or not numeric, so
        // whatever starts this screen must pass the id as a decimal string.
        msgId = Long.parseLong(msgIdStr);

        bindBackButton();
        // Runs last so the view fields are bound before the asynchronous response can touch them.
        loadDetail();
    }
}
