/*
 * Deletes the signed-in user's account. The button opens a custom confirm dialog, and "continue"
 * calls deleteAccount. That method POSTs a JSON body with the stored phone number and sends the
 * stored token, both read from the "customer" preferences. On success it clears those preferences
 * and returns to MainActivity's mine tab. Otherwise it shows the server's msg, or a network-error
 * toast when the request itself fails.
 */
package com.callatra.scala.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.activity.MainActivity;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号删除页面
 */
public class AccountDeleteActivity extends BaseActivity {

    private Button confirmDeleteButton;


    /**
     * 解析handler的msg消息.
     */
    private JSONObject parseMessage(Message msg) {
        Bundle bundle = msg.getData();
        return (JSONObject) JSON.parse(bundle.getString("value"));
    }


    /**
     * 确定删除监听
     */
    private void setupDeleteButton() {
        confirmDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });
    }

    /**
     * 构建OkHttp请求json数据
     */
    private RequestBody buildDeleteRequestBody() {
        // With a stored phone of "123" the body is {"phone":"123"}, sent as UTF-8 JSON.
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        String phone = PrefsHelper.getString(getApplicationContext(),
                "customer",
                "phone");
        Map<String, String> params = new HashMap<>(1);
        params.put("phone", phone);
        String paramsString = JSON.toJSONString(params);
        return RequestBody.create(mediaType, paramsString);
    }


    /**
     * 构建确认删除的confirm对话框
     */
    private void showConfirmDialog() {
        // The dialog is shown before its window content is replaced, because AlertDialog builds
        // its own content on first show, and that would overwrite a layout set earlier.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_confirm_delete_account);
        // 去掉dialog空白背景.设置透明
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //继续注销按钮
        TextView continueDelete = (TextView) window.findViewById(R.id.continue_delete);
        continueDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request runs asynchronously, so the dialog closes at once and the result
                // only shows up later as a toast from the handler.
                deleteAccount();
                dialog.dismiss();
            }
        });
        //放弃注销按钮
        TextView giveUpDelete = (TextView) window.findViewById(R.id.give_up_delete);
        giveUpDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without sending anything.
                dialog.cancel();
            }
        });
    }

    /**
     * 删除账户操作。连接服务端并且处理回执.
     */
    private void deleteAccount() {
        String token = PrefsHelper.getString(getApplicationContext(),
                "customer",
                "token");
        String url = BuildConfig.SERVER_URL + "/customer-auth-service/customerAction/delete";
        RequestBody body = buildDeleteRequestBody();

        HttpClient.getInstance().post(url, token, body, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String text;
                // what == 1 means a response arrived; any other value is reported as a network
                // error.
                if (msg.what == 1) {
                    JSONObject response = parseMessage(msg);

                    if (response.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                        //清除shared preference中的用户信息
                        PrefsHelper.clearPrefs(getApplicationContext(), "customer");
                        text = "注销账号成功";
                        ToastHelper.showToast(getApplicationContext(), text);
                        navigateToMine();
                    } else {
                        //提示注销失败
                        text = response.getString("msg");
                        ToastHelper.showToast(getApplicationContext(), text);
                    }
                } else {
                    ToastHelper.showToast(getApplicationContext(), ErrorCode.NET_ERROR.getDescription());
                }

            }
        });
    }

    /**
     * 导航至主页的mine页面
     */
    private void navigateToMine() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on the back stack and finishes
        // the activities above it, this one included; that instance receives the intent and its
        // "fragment" extra through onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //跳转至mine fragment
        intent.putExtra("fragment", "mine");
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_delete);

        confirmDeleteButton = (Button) findViewById(R.id.confirm_delete);

        setupDeleteButton();
    }
}
