/*
 * Settings screen whose rows depend on whether a customer token is stored in preferences. onCreate
 * binds the views, then isLoggedIn reads the token into a field. Only when the token is non-blank
 * are the personal info and account security rows and the logout button shown and given click
 * listeners. The about row is wired in every case. Logout posts an empty JSON body with the stored
 * token; a success code removes the token, sets RESULT_SUCCESS as the result and closes the
 * screen, while any other answer only shows a toast.
 */
package com.callatra.scala.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.ResultCode;
import com.callatra.scala.activity.aboutGoodChoice.AboutGoodChoiceActivity;
import com.callatra.scala.activity.account.AccountSecurityActivity;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.activity.personalInfo.PersonalInfoActivity;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SettingActivity extends BaseActivity {

    private LinearLayout personalInfoLayout;
    private LinearLayout accountSecurityLayout;
    private LinearLayout aboutLayout;
    private Button logoutButton;
    private View personalInfoView;
    private View accountSecurityView;
    /**
     * Customer token filled in by isLoggedIn; the logout request sends this value, so isLoggedIn
     * has to run before the logout listener can fire, as onCreate ensures.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initialize();
        // 根据登录状态设置可见性
        if (isLoggedIn()) {
            // When no non-blank token is stored none of these calls run, so the rows and the
            // logout button keep the visibility the layout gives them and get no click listener.
            personalInfoView.setVisibility(View.VISIBLE);
            accountSecurityView.setVisibility(View.VISIBLE);
            setPersonalInfoListener();
            setAccountSecurityListener();
            setLogoutVisibility(View.VISIBLE);
        }
        setAboutListener();
    }

    /**
     * 初始化
     */
    private void initialize() {
        personalInfoLayout = (LinearLayout) findViewById(R.id.personal_info);
        accountSecurityLayout = (LinearLayout) findViewById(R.id.account_security);
        aboutLayout = (LinearLayout) findViewById(R.id.about_good_choice);
        logoutButton = (Button) findViewById(R.id.button_logout);
        personalInfoView = findViewById(R.id.personal_info_view);
        accountSecurityView = findViewById(R.id.account_security_view);
    }

    /**
     * 是否已经登录
     */
    private boolean isLoggedIn() {
        // Blank counts as logged out: StringUtils.isNotBlank is false for null, empty and
        // whitespace-only strings.
        token = PrefsHelper.getString(getApplicationContext(), "customer", "token");
        if (StringUtils.isNotBlank(token)) {
            return true;
        }
        return false;
    }

    /**
     * 解析响应
     */
    private JSONObject parseResponse(Message incomingMessage) {
        // The handler's bundle carries the response body under the key value; the cast expects the
        // body to be a JSON object.
        String json = incomingMessage.getData().getString("value");
        return (JSONObject) JSON.parse(json);
    }

    /**
     * 设置退出登录可见
     */
    private void setLogoutVisibility(int visibility) {
        logoutButton.setVisibility(visibility);
        // The listener is attached only when the button is shown, so a hidden button never sends a
        // logout request.
        if (visibility == View.VISIBLE) {
            setLogoutListener();
        }
    }

    /**
     * 设置查看个人信息监听器
     */
    private void setPersonalInfoListener() {
        personalInfoLayout.setVisibility(View.VISIBLE);
        personalInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PersonalInfoActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 设置账户与安全监听器
     */
    private void setAccountSecurityListener() {
        accountSecurityLayout.setVisibility(View.VISIBLE);
        accountSecurityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AccountSecurityActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 设置关于页监听器
     */
    private void setAboutListener() {
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AboutGoodChoiceActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 设置退出登录监听器
     */
    private void setLogoutListener() {
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = BuildConfig.SERVER_URL + "/customer-auth-service/loginAction/logout";
                // The post is asynchronous; this Handler is created inside onClick on the UI
                // thread, so handleMessage runs there. A what of 1 marks a received response, and
                // any other value shows the network error text.
                HttpClient.getInstance().post(url, token, createLogoutBody(), new Handler() {
                    @Override
                    public void handleMessage(Message incomingMessage) {
                        if (incomingMessage.what == 1) {
                            JSONObject jsonObject = parseResponse(incomingMessage);
                            // Only the success code removes the stored token and finishes with
                            // RESULT_SUCCESS for the caller to read; any other code leaves the
                            // token in place and shows the server's msg text.
                            if (jsonObject.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                                PrefsHelper.removePref(getApplicationContext(), "customer", "token");
                                setResult(ResultCode.RESULT_SUCCESS.getCode());
                                finish();
                            } else {
                                ToastHelper.showToast(getApplicationContext(), jsonObject.getString("msg"));
                            }
                        } else {
                            ToastHelper.showToast(getApplicationContext(), ErrorCode.NET_ERROR.getDescription());
                        }
                    }
                });
            }
        });
    }

    /**
     * 创建退出登录请求体
     */
    private RequestBody createLogoutBody() {
        // An empty map serializes to {}, so the logout body carries no fields; the token travels
        // separately as an argument of HttpClient.post.
        Map<String, Object> logoutMap = new HashMap<String, Object>(1);
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(logoutMap));
    }

}
