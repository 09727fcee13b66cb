/*
 * Drives one screen with three modes: password login, SMS check-code login and registration. It
 * switches between them by showing or hiding input rows and by rewriting button labels. Just
 * before a request, the inputs are copied into the phone, password, checkCode and loginType
 * fields, and buildRequestBody serializes those shared fields, so they must be refreshed from the
 * views first. Requests go through HttpClient with a Handler callback. On success, the response
 * data is stored by saveSharedPreferences and the activity finishes with RESULT_SUCCESS. Sending a
 * check code starts a 60-second countdown that locks the send, switch and register controls until
 * it ends.
 */
package com.callatra.scala.activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.R;
import com.callatra.scala.enums.ResultCode;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.LoginType;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PhoneUtils;
import com.callatra.scala.util.PrefsHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.wega.library.loadingDialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends AppCompatActivity {
    
    private EditText ePhone;
    private EditText eCheckCode;
    private EditText ePassWord;
    private EditText eConfirmPassWord;

    private TextView textViewTimer;
    private TextView buttonRegister;
    private LinearLayout linePassWord;
    private LinearLayout lineSwitchRegister;
    private TextView sendCheckCode;
    private TextView buttonSwitch;
    private LinearLayout lineConfirmPassWord;
    private LinearLayout lineCheckCode;
    private Button buttonLogin;
    private ImageView hideShowPassword;
    /**
     * Tracks whether the password field is masked; each tap on the eye icon flips it and swaps the
     * icon and the transformation method together, so the three must stay in step.
     */
    private boolean passwordHidden = true;

    /**
     * Code sent to the server as loginType; it holds Java's default 0 until the switch button
     * first sets it to a LoginType code, and login() takes the check-code branch only when it
     * equals the check-code type's code.
     */
    private int loginType;

    /**
     * Last phone value read from the input; buildRequestBody reads these fields rather than the
     * views, so login(), register() and the send-code handler assign them before use.
     */
    private String phone;

    /**
     * Password and checkCode are reset to "" when switching modes, so a value typed for the mode
     * being left is not sent with the other mode.
     */
    private String password;

    private String checkCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ePhone = findViewById(R.id.phone);
        eCheckCode = findViewById(R.id.check_code);
        ePassWord = findViewById(R.id.passWord);
        eConfirmPassWord = findViewById(R.id.confirm_passWord);

        textViewTimer = findViewById(R.id.timer);
        buttonRegister = findViewById(R.id.button_register);
        linePassWord = findViewById(R.id.line_password);
        lineSwitchRegister = findViewById(R.id.line_switch_register);
        sendCheckCode = findViewById(R.id.send_check_code);
        buttonSwitch = findViewById(R.id.switch_login_type);
        lineConfirmPassWord = findViewById(R.id.line_confirm_passWord);
        lineCheckCode = findViewById(R.id.line_check_code);
        buttonLogin = findViewById(R.id.button_login);
        hideShowPassword = findViewById(R.id.hide_show_password);


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        // Prefill the phone, then attach a click handler to each control; the handlers read the
        // inputs only when clicked.
        setPhone();
        setLoginButtonOnClickListener();
        setRegisterButtonOnClickListener();
        setSwitchButtonOnClickListener();
        setSendCodeOnClickListener();
        setHideShowPasswordOnClickListener();
    }

    @Override
    protected void onDestroy() {
        // 结束倒计时，页面关闭后不再更新
        timer.cancel();
        super.onDestroy();
    }

    private void setHideShowPasswordOnClickListener() {
        hideShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordHidden) {
                    // 当前为隐藏时改为显示
                    passwordHidden = false;
                    hideShowPassword.setImageResource(R.drawable.show_password);
                    // 文本正常显示
                    ePassWord.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else {
                    // 当前为显示时改为隐藏
                    passwordHidden = true;
                    hideShowPassword.setImageResource(R.drawable.hide_password);
                    // 文本隐藏显示
                    ePassWord.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // 点击显示/隐藏按钮后，光标移到文本末尾
                ePassWord.setSelection(ePassWord.getText().toString().length());
            }
        });
    }

    /**
     * Reads the "phone" entry under "customer", the same names saveSharedPreferences writes after
     * a successful login or registration; a blank or missing value leaves the field as the layout
     * set it.
     */
    private void setPhone() {
        String phone = PrefsHelper.getString(getApplicationContext(), "customer", "phone");
        if (StringUtils.isNotBlank(phone)) {
            ePhone.setText(phone);
        }
    }

    /**
     * Turns the form into registration mode. It shows the password, confirm and check-code rows
     * with the send-code link, hides the mode-switch row and the eye icon, relabels the main
     * button so setLoginButtonOnClickListener dispatches to register(), and wipes all four inputs.
     * loginType is not touched, so a registration sends whatever value the switch last left.
     */
    private void setRegisterButtonOnClickListener() {
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linePassWord.setVisibility(View.VISIBLE);
                lineConfirmPassWord.setVisibility(View.VISIBLE);
                lineCheckCode.setVisibility(View.VISIBLE);
                lineSwitchRegister.setVisibility(View.GONE);
                sendCheckCode.setVisibility(View.VISIBLE);
                hideShowPassword.setVisibility(View.GONE);
                buttonLogin.setText("注册");
                ePhone.setText("");
                eCheckCode.setText("");
                ePassWord.setText("");
                eConfirmPassWord.setText("");
            }
        });
    }

    /**
     * Validates the phone the same way login() does, then sends a GET to the SMS endpoint with the
     * phone as a query parameter. Only a success code starts the countdown. A failure code shows
     * the server's msg, and a message.what other than 1 shows the network error.
     */
    private void setSendCodeOnClickListener() {
        sendCheckCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phone = ePhone.getText().toString();

                if (StringUtils.isBlank(phone)) {
                    Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.PHONE_EMPTY.getDescription(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 500);
                    toast.show();
                    return;
                }
                if (!PhoneUtils.isValidPhone(phone)) {
                    Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.IS_PHONE_LEGAL.getDescription(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 500);
                    toast.show();
                    return;
                }
                String url = "/sms-service/checkCodeAction/sendCheckCode?phone=" + phone;
                HttpClient.getInstance().get("http://203.0.113.10:8100/gateway" + url, null, new Handler() {

                    @Override
                    public void handleMessage(Message message) {
                        if (message.what == 1) {
                            JSONObject responseJson = getResponseJson(message);
                            if (responseJson.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                                sendCheckCode.setClickable(false); //防止连续点击
                                // Switching mode and entering registration are also blocked until
                                // the timer's onFinish makes these clickable again.
                                buttonSwitch.setClickable(false);
                                buttonRegister.setClickable(false);
                                timer.start();
                            }else {
                                Toast toast = Toast.makeText(getApplicationContext(), responseJson.getString("msg"), Toast.LENGTH_LONG);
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
     * The switch button's own label decides the mode. The check-code label moves to check-code
     * login and relabels the button to the password label, and the reverse also holds; any other
     * label does nothing. Each branch clears the input and field of the mode being left: leaving
     * password mode sets password to "" so a check-code login never carries the earlier password.
     */
    private void setSwitchButtonOnClickListener() {
        buttonSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String buttonText = buttonSwitch.getText().toString();
                if (buttonText.equals("验证码登录")) {
                    loginType = LoginType.手机验证码登录.getCode();
                    buttonSwitch.setText("密码登录");
                    // The confirm row is hidden in both login modes; only the register button
                    // shows it.
                    linePassWord.setVisibility(View.GONE);
                    lineConfirmPassWord.setVisibility(View.GONE);
                    lineCheckCode.setVisibility(View.VISIBLE);
                    sendCheckCode.setVisibility(View.VISIBLE);

                    ePassWord.setText("");
                    password = "";
                }else if (buttonText.equals("密码登录")) {
                    loginType = LoginType.密码登录.getCode();
                    buttonSwitch.setText("验证码登录");
                    linePassWord.setVisibility(View.VISIBLE);
                    lineConfirmPassWord.setVisibility(View.GONE);
                    lineCheckCode.setVisibility(View.GONE);
                    sendCheckCode.setVisibility(View.GONE);

                    eCheckCode.setText("");
                    checkCode = "";
                }
            }
        });
    }

    /**
     * A 60-second countdown with a 1-second tick, created with the activity and shared by the
     * send-code handler (start), onFinish and onDestroy (cancel). onTick shows the whole seconds
     * left; for example, 45500 ms left prints "(45)".
     */
    CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            //每秒执行一次，显示剩余秒数
            textViewTimer.setText("(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            // Clears the countdown label and restores the three controls that were made
            // unclickable when the code was sent.
            textViewTimer.setText("");
            sendCheckCode.setClickable(true); //倒计时结束后可以点击
            buttonSwitch.setClickable(true);
            buttonRegister.setClickable(true);
        }
    };

    /**
     * The main button is routed by its current text: the label set by the register button calls
     * register(), the other recognized label calls login(), and any other text does nothing.
     */
    private void setLoginButtonOnClickListener() {
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String loginButtonText = buttonLogin.getText().toString();
                if (loginButtonText.equals("登录")) {
                    login();
                }else if (loginButtonText.equals("注册")) {
                    register();
                }

            }
        });
    }

    /**
     * Validates the phone (blank first, then format), then either the check code or the password
     * depending on loginType. It returns at the first failure after a centered long toast. Only
     * after every check passes is the loading dialog shown and the JSON body posted.
     */
    private void login() {
        final LoadingDialog loadingDialog = new LoadingDialog(LoginActivity.this);

        phone = ePhone.getText().toString();

        if (StringUtils.isBlank(phone)) {
            Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.PHONE_EMPTY.getDescription(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 500);
            toast.show();
            return;
        }

        if (!PhoneUtils.isValidPhone(phone)) {
            Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.IS_PHONE_LEGAL.getDescription(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 500);
            toast.show();
            return;
        }

        if (loginType == LoginType.手机验证码登录.getCode()) {
            checkCode = eCheckCode.getText().toString();
            if (StringUtils.isBlank(checkCode)) {
                Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.CHECK_CODE_EMPTY.getDescription(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 500);
                toast.show();
                return;
            }
        }else {
            password = ePassWord.getText().toString();
            if (StringUtils.isBlank(password)) {
                Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.PASSWORD_EMPTY.getDescription(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 500);
                toast.show();
                return;
            }
        }
        // Shown only here, so an early return above never leaves a dialog on screen.
        loadingDialog.loading();

        HttpClient.getInstance().post("http://203.0.113.10:8100/gateway" + "/customer-auth-service/loginAction/login", null, buildRequestBody(), new Handler() {

            @Override
            public void handleMessage(Message message) {
                // An exception from dismissing the dialog is swallowed, so the response below is
                // still handled.
                try {
                    loadingDialog.cancel();
                } catch (Exception error) {

                }
                if (message.what == 1) {
                    JSONObject responseJson = getResponseJson(message);
                    // Success stores the customer data and token, reports RESULT_SUCCESS to the
                    // calling activity and closes this screen.
                    if (responseJson.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                        JSONObject data = responseJson.getJSONObject("data");
                        saveSharedPreferences(data);
                        setResult(ResultCode.RESULT_SUCCESS.getCode());
                        LoginActivity.this.finish();
                    }else {
                        Toast toast = Toast.makeText(getApplicationContext(), responseJson.getString("msg"), Toast.LENGTH_LONG);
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

    /**
     * Checks run in this order: phone blank, phone format, check code, password blank, password
     * shorter than 6 characters, confirm blank, then equality. For example, "abc12" has length 5
     * and stops at the too-simple check before the confirmation is read. Unlike login(), no
     * loading dialog is shown.
     */
    private void register() {
        phone = ePhone.getText().toString();

        if (StringUtils.isBlank(phone)) {
            Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.PHONE_EMPTY.getDescription(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 500);
            toast.show();
            return;
        }

        if (!PhoneUtils.isValidPhone(phone)) {
            Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.IS_PHONE_LEGAL.getDescription(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 500);
            toast.show();
            return;
        }

        checkCode = eCheckCode.getText().toString();
        if (StringUtils.isBlank(checkCode)) {
            Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.CHECK_CODE_EMPTY.getDescription(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 500);
            toast.show();
            return;
        }

        password = ePassWord.getText().toString();
        if (StringUtils.isBlank(password)) {
            Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.PASSWORD_EMPTY.getDescription(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 500);
            toast.show();
            return;
        }
        if (password.length() < 6) {
            Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.PASSWORD_TOO_SIMPLE.getDescription(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 500);
            toast.show();
            return;
        }
        String confirmPassword = eConfirmPassWord.getText().toString();
        if (StringUtils.isBlank(confirmPassword)) {
            Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.REPEAT_PASSWORD_EMPTY.getDescription(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 500);
            toast.show();
            return;
        }
        if (!password.equals(confirmPassword)) {
            Toast toast = Toast.makeText(getApplicationContext(), ErrorCode.PASSWORD_DIFF.getDescription(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 500);
            toast.show();
            return;
        }

        HttpClient.getInstance().post("http://203.0.113.10:8100/gateway" + "/customer-auth-service/loginAction/register", null, buildRequestBody(), new Handler() {

            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    JSONObject responseJson = getResponseJson(message);
                    if (responseJson.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                        JSONObject data = responseJson.getJSONObject("data");
                        lineCheckCode.setVisibility(View.VISIBLE);
                        linePassWord.setVisibility(View.GONE);
                        lineConfirmPassWord.setVisibility(View.GONE);
                        lineSwitchRegister.setVisibility(View.VISIBLE);

                        saveSharedPreferences(data);
                        setResult(ResultCode.RESULT_SUCCESS.getCode());
                        LoginActivity.this.finish();
                    }else {
                        Toast toast = Toast.makeText(getApplicationContext(), responseJson.getString("msg"), Toast.LENGTH_LONG);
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

    /**
     * Reads the response text from the "value" entry of the message's data Bundle and parses it,
     * expecting a JSON object whose "code", "msg" and "data" keys the callers read.
     */
    private JSONObject getResponseJson(Message message) {
        return (JSONObject) JSON.parse(message.getData().getString("value"));
    }

    /**
     * Serializes the four shared fields into one JSON object sent as UTF-8 application/json; login
     * and register use the same body shape. A field not refreshed for the current mode carries its
     * last value, which is "" after a mode switch.
     */
    private RequestBody buildRequestBody() {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // An initial capacity of 10 leaves room for the four entries without resizing.
        Map<String, Object> objectMap = new HashMap<>(10);
        objectMap.put("phone", phone);
        objectMap.put("password", password);
        objectMap.put("checkCode", checkCode);
        objectMap.put("loginType", loginType);

        return RequestBody.create(mediaType, JSON.toJSONString(objectMap));
    }

    /**
     * Expects data to hold a "customer" object with phone and realName, plus a top-level token,
     * and writes them to the private "customer" preferences. commit() writes synchronously, so the
     * values are stored before the caller's finish() runs.
     */
    private void saveSharedPreferences(JSONObject data) {
        JSONObject customer = data.getJSONObject("customer");

        SharedPreferences.Editor editor = getSharedPreferences("customer",MODE_PRIVATE).edit();
        editor.putString("phone", customer.getString("phone"));
        editor.putString("realName", customer.getString("realName"));
        editor.putString("token", data.getString("token"));
        editor.commit();
    }

}
