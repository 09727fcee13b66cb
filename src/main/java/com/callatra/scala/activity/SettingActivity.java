/*
 * Shows the settings screen, where two rows open the personal-info screen and the about screen,
 * and the logout button is shown only when the "customer" preferences hold a non-blank token.
 * Logout posts the cached token and an empty JSON object through HttpClient. The result comes back
 * as a Message to an anonymous Handler: what == 1 carries the response JSON in its Bundle under
 * "value", and any other what is treated as a network error. A success code removes the stored
 * token, reports RESULT_SUCCESS to the calling activity and closes this one; every other outcome
 * shows a centred toast and keeps the screen open.
 */
package com.callatra.scala.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.R;
import com.callatra.scala.enums.ResultCode;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class SettingActivity extends AppCompatActivity {

    /**
     * Filled only by checkIsLogin during onCreate, then sent as the credential of the logout
     * request, so logout uses the token that was read when the screen was created.
     */
    private String token;

    private LinearLayout personalInfo;
    private LinearLayout aboutGoodChoice;
    private Button buttonLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        personalInfo = (LinearLayout) findViewById(R.id.personal_info);
        aboutGoodChoice = (LinearLayout) findViewById(R.id.about_good_choice);
        buttonLogout = (Button) findViewById(R.id.button_logout);

        getSupportActionBar().hide();
        //强制为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setPersonalInfoListener();

        setAboutGoodChoiceListener();

        // With no token the button keeps the visibility set in the layout and no click listener is
        // attached, so the logout wiring depends on this check.
        if (checkIsLogin()) {
            setLogoutButtonIsVisibility(View.VISIBLE);
        }

    }

    private void setAboutGoodChoiceListener() {
        aboutGoodChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent targetIntent = new Intent(getApplicationContext(), AboutGoodChoiceActivity.class);
                startActivity(targetIntent);
            }
        });

    }

    private void setPersonalInfoListener(){
        personalInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent targetIntent = new Intent(getApplicationContext(), PersonalInfoActivity.class);
                startActivity(targetIntent);
            }
        });
    }

    /**
     * StringUtils.isNotBlank rejects null, empty and whitespace-only values, so a stored "   "
     * counts as logged out; the value read is cached in the token field as a side effect.
     */
    private boolean checkIsLogin() {
        token = PrefsHelper.getString(getApplicationContext(), "customer", "token");
        if (StringUtils.isNotBlank(token)) {
            return true;
        }
        return false;
    }


    /**
     * Only VISIBLE attaches the logout listener; any other value just changes the button's
     * visibility.
     */
    private void setLogoutButtonIsVisibility(int visibility) {
        buttonLogout.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            setOnclickListenerForLogoutButton();
        }
    }

    private void setOnclickListenerForLogoutButton() {
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Handler is created inside onClick on the main thread, so it binds to the
                // main looper and handleMessage runs on the UI thread, where it may show toasts
                // and call finish.
                HttpClient.getInstance().post("http://203.0.113.10:8100/gateway" + "/customer-auth-service/loginAction/logout", token, buildRequestBody(), new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        //1 表示请求成功
                        if (msg.what == 1){
                            JSONObject responseJson = getResponseJson(msg);
                            // fastjson's getIntValue yields 0 for a missing "code", so a response
                            // without a code takes the failure branch unless SUCCESS itself is 0.
                            if (responseJson.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                                //清除缓存中的顾客信息
                                PrefsHelper.removePref(getApplicationContext(), "customer", "token");
                                //将操作结果返回上一活动
                                setResult(ResultCode.RESULT_SUCCESS.getCode());
                                finish();
                            } else {
                                // Shows the server's "msg" text, centred and shifted 500 pixels
                                // down from the middle of the screen.
                                Toast toast = Toast.makeText(getApplicationContext(), responseJson.getString("msg"), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 500);
                                toast.show();
                            }
                        }else {
                            // Any message other than 1 gets the generic network-error description
                            // instead of server text.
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
     * Serialises an empty map, so the body is always the JSON text {} sent as UTF-8
     * application/json; the capacity argument does not affect the content.
     */
    private RequestBody buildRequestBody() {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(new HashMap(1)));
    }

    /**
     * The reply text is stored under the Bundle key "value", and the cast assumes the top level of
     * the JSON is an object.
     */
    private JSONObject getResponseJson(Message msg){
        Bundle bundle = msg.getData();
        String json = bundle.getString("value");
        return (JSONObject) JSON.parse(json);
    }


}
