/*
 * Runs one screen for three actions: logging in by password, logging in by SMS check code, and
 * registering. All three post a JSON body built from the same fields to the customer auth service.
 * The submit button's text decides whether login or register runs, and the switch-link labels
 * decide which input lines are shown and which loginType code is sent. Request callbacks are
 * Handlers on the main thread; on success they save the customer and token to shared preferences,
 * start MsgSyncStarter, set RESULT_SUCCESS and finish. A 60-second countdown gates re-sending the
 * check code and is cancelled when either switch link is tapped or the screen is destroyed.
 */
package com.callatra.scala.activity.login;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.activity.msg.MsgSyncStarter;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.LoginType;
import com.callatra.scala.enums.ResultCode;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.Hasher;
import com.callatra.scala.util.PhoneUtils;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.loading.dialog.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends BaseActivity {

    private EditText phoneInput;
    private EditText checkCodeInput;
    private EditText passwordInput;
    private TextView timerText;
    // 注册
    private TextView switchToRegister;
    private TextView switchLoginType;
    private TextView sendCodeButton;
    private LinearLayout passwordLine;
    private LinearLayout registerLine;
    private LinearLayout checkCodeLine;
    private Button submitButton;
    private ImageView passwordToggle;
    /**
     * phone, checkCode and password are copied from the inputs by the send, login and register
     * paths and read later by buildRequestBody, so they hold whatever was last read, which is not
     * necessarily the current text.
     */
    private String phone;
    private String checkCode;
    private String password;
    /**
     * Starts at 0 until the login-type link is tapped; login treats every value other than the
     * check-code login code as password login.
     */
    private int loginType;
    /**
     * Tells the toggle which way to flip: true means the next tap reveals the text.
     */
    private boolean passwordHidden = true;
    /**
     * Mixed into the password hash in buildRequestBody as password + salt + password.
     */
    private String passwordSalt =
            "<PASSWORD_SALT>";

    /**
     * Takes the response text from the "value" entry of the message bundle; the cast assumes a
     * JSON object at the top level.
     */
    private JSONObject parseResponse(Message message) {
        Bundle data = message.getData();
        String json = data.getString("value");
        return (JSONObject) JSON.parse(json);
    }

    /**
     * Expects data to hold a "customer" object and a "token" string. commit writes synchronously,
     * so the values are stored before the caller finishes the activity.
     */
    private void saveCustomer(JSONObject data) {
        JSONObject customer = data.getJSONObject("customer");
        SharedPreferences share = getSharedPreferences("customer", MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString("phone", customer.getString("phone"));
        editor.putString("realName", customer.getString("realName"));
        editor.putString("token", data.getString("token"));

        editor.commit();
    }

    private void setupPasswordToggle() {
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordHidden) {
                    passwordHidden = false;
                    passwordToggle.setImageResource(R.drawable.show_password);
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    passwordHidden = true;
                    passwordToggle.setImageResource(R.drawable.hide_password);
                    passwordInput.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }

                // Changing the transformation method can move the cursor, so it is put back at the
                // end: for "abc", pos is 3, after the last character.
                int pos = passwordInput.getText().toString().length();
                passwordInput.setSelection(pos);
            }
        });
    }

    private void restoreSavedPhone() {
        // Uses the same "customer" file and "phone" key that saveCustomer writes, so the last
        // logged-in phone is pre-filled; a blank value leaves the input as it is.
        String phone = PrefsHelper.getString(getApplicationContext(), "customer", "phone");
        if (StringUtils.isNotBlank(phone)) {
            phoneInput.setText(phone);
        }
    }

    /**
     * Counts 60 seconds in 1-second ticks. The label shows whole seconds left by integer division,
     * so 42500 ms left shows "(42)".
     */
    CountDownTimer codeCountDown = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            timerText.setText("(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            timerText.setText("");
            // Re-enabling the button here is what lets the user request another code after the
            // success path in setupSendCode disabled it.
            sendCodeButton.setClickable(true);
        }
    };

    private void bindRegisterSwitch() {
        switchToRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the countdown and re-enabling the send button means a code sent in the
                // previous mode does not block sending one for registration.
                codeCountDown.cancel();
                timerText.setText("");
                sendCodeButton.setClickable(true);

                passwordLine.setVisibility(View.VISIBLE);
                checkCodeLine.setVisibility(View.VISIBLE);
                registerLine.setVisibility(View.GONE);
                sendCodeButton.setVisibility(View.VISIBLE);
                passwordToggle.setVisibility(View.VISIBLE);
                // setupSubmit matches this text to call register instead of login.
                submitButton.setText("注册");

                // Only the inputs are cleared; the phone, checkCode and password fields keep their
                // old values until the next read.
                phoneInput.setText("");
                checkCodeInput.setText("");
                passwordInput.setText("");
            }
        });
    }

    private void setupSendCode() {
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneInput.getText().toString();
                // Blank is checked before format, so an empty field gets the more specific
                // message.
                if (StringUtils.isBlank(phone)) {
                    ToastHelper.showToast(getApplicationContext(),
                            ErrorCode.PHONE_EMPTY.getDescription());
                    return;
                }

                if (!PhoneUtils.isValidPhone(phone)) {
                    ToastHelper.showToast(getApplicationContext(),
                            ErrorCode.IS_PHONE_LEGAL.getDescription());
                    return;
                }

                String apiPath = "/sms-service/checkCodeAction/sendCheckCode?phone=" + phone;
                HttpClient httpClient = HttpClient.getInstance();
                // The no-argument Handler binds to the current thread's looper, which is the main
                // thread because click listeners run there.
                httpClient.get(BuildConfig.SERVER_URL + apiPath, null, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // A what of 1 carries a response body; any other value is reported as a
                        // network error.
                        if (msg.what == 1) {
                            JSONObject jsonObject = parseResponse(msg);
                            int code = jsonObject.getIntValue("code");
                            if (code == ApiStatus.SUCCESS.getCode()) {
                                // The button stays disabled until the countdown's onFinish, or a
                                // mode switch, re-enables it.
                                sendCodeButton.setClickable(false);
                                codeCountDown.start();
                                return;
                            } else {
                                ToastHelper.showToast(getApplicationContext(),
                                        jsonObject.getString("msg"));
                                return;
                            }
                        } else {
                            ToastHelper.showToast(getApplicationContext(),
                                    ErrorCode.NET_ERROR.getDescription());
                            return;
                        }
                    }
                });
            }
        });
    }

    private void setupLoginTypeSwitch() {
        switchLoginType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeCountDown.cancel();
                timerText.setText("");
                sendCodeButton.setClickable(true);

                // The label names the mode the link switches to, so its current text chooses the
                // branch and is then swapped; any other text changes nothing.
                String switchText = switchLoginType.getText().toString();
                if (switchText.equals("验证码登录")) {
                    loginType = LoginType.手机验证码登录.getCode();
                    switchLoginType.setText("密码登录");
                    passwordLine.setVisibility(View.GONE);
                    checkCodeLine.setVisibility(View.VISIBLE);
                    sendCodeButton.setVisibility(View.VISIBLE);
                    // The input and field the new mode no longer uses are emptied, so
                    // buildRequestBody does not send that mode's last value.
                    passwordInput.setText("");
                    password = "";
                } else if (switchText.equals("密码登录")) {
                    loginType = LoginType.密码登录.getCode();
                    switchLoginType.setText("验证码登录");
                    passwordLine.setVisibility(View.VISIBLE);
                    checkCodeLine.setVisibility(View.GONE);
                    sendCodeButton.setVisibility(View.GONE);
                    checkCodeInput.setText("");
                    checkCode = "";
                }
            }
        });
    }

    private void setupSubmit() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text holds the mode: "登录" runs login, "注册" runs register, and any
                // other text does nothing.
                String buttonText = submitButton.getText().toString();
                if (buttonText.equals("登录")) {
                    login();
                } else if (buttonText.equals("注册")) {
                    register();
                }
            }
        });
    }

    private void login() {
        // The dialog is created up front but shown only after every check passes, so a validation
        // failure leaves nothing on screen.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        phone = phoneInput.getText().toString();
        if (StringUtils.isBlank(phone)) {
            ToastHelper.showToast(getApplicationContext(),
                    ErrorCode.PHONE_EMPTY.getDescription());
            return;
        }

        if (!PhoneUtils.isValidPhone(phone)) {
            ToastHelper.showToast(getApplicationContext(),
                    ErrorCode.IS_PHONE_LEGAL.getDescription());
            return;
        }

        // Only the credential for the current mode is read and required; the other field keeps
        // whatever it last held.
        if (loginType == LoginType.手机验证码登录.getCode()) {
            checkCode = checkCodeInput.getText().toString();
            if (StringUtils.isBlank(checkCode)) {
                ToastHelper.showToast(getApplicationContext(),
                        ErrorCode.CHECK_CODE_EMPTY.getDescription());
                return;
            }
        } else {
            password = passwordInput.getText().toString();
            if (StringUtils.isBlank(password)) {
                ToastHelper.showToast(getApplicationContext(),
                        ErrorCode.PASSWORD_EMPTY.getDescription());
                return;
            }
        }

        loadingDialog.showLoading();

        String apiPath = "/customer-auth-service/loginAction/login";
        HttpClient httpClient = HttpClient.getInstance();
        httpClient.post(BuildConfig.SERVER_URL + apiPath, null,
                buildRequestBody(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Any exception from cancelling the dialog is swallowed, so the response is
                    // still handled.
                    loadingDialog.cancel();
                } catch (Exception e) {
                }

                if (msg.what == 1) {
                    JSONObject jsonObject = parseResponse(msg);
                    int code = jsonObject.getIntValue("code");
                    if (code == ApiStatus.SUCCESS.getCode()) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // A success with no data object ends silently: no toast is shown and the
                        // screen stays open.
                        if (data == null) {
                            return;
                        }
                        saveCustomer(data);

                        // Called only after saveCustomer has committed the customer and token.
                        MsgSyncStarter.start(getApplicationContext());

                        // Once this activity finishes, the caller receives this result code
                        // through onActivityResult.
                        setResult(ResultCode.RESULT_SUCCESS.getCode());
                        finish();
                    } else {
                        ToastHelper.showToast(getApplicationContext(),
                                jsonObject.getString("msg"));
                        return;
                    }
                } else {
                    ToastHelper.showToast(getApplicationContext(),
                            ErrorCode.NET_ERROR.getDescription());
                    return;
                }
            }
        });
    }

    private void register() {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        phone = phoneInput.getText().toString();
        if (StringUtils.isBlank(phone)) {
            ToastHelper.showToast(getApplicationContext(),
                    ErrorCode.PHONE_EMPTY.getDescription());
            return;
        }

        if (!PhoneUtils.isValidPhone(phone)) {
            ToastHelper.showToast(getApplicationContext(),
                    ErrorCode.IS_PHONE_LEGAL.getDescription());
            return;
        }

        // Registration always needs phone, check code and password, whatever loginType holds.
        checkCode = checkCodeInput.getText().toString();
        if (StringUtils.isBlank(checkCode)) {
            ToastHelper.showToast(getApplicationContext(),
                    ErrorCode.CHECK_CODE_EMPTY.getDescription());
            return;
        }

        password = passwordInput.getText().toString();
        // Blank is tested before length, so six spaces report PASSWORD_EMPTY, while "abc12" (5
        // characters) reports PASSWORD_TOO_SIMPLE.
        if (StringUtils.isBlank(password)) {
            ToastHelper.showToast(getApplicationContext(),
                    ErrorCode.PASSWORD_EMPTY.getDescription());
            return;
        }

        if (password.length() < 6) {
            ToastHelper.showToast(getApplicationContext(),
                    ErrorCode.PASSWORD_TOO_SIMPLE.getDescription());
            return;
        }

        loadingDialog.showLoading();

        String apiPath = "/customer-auth-service/loginAction/register";
        HttpClient httpClient = HttpClient.getInstance();
        httpClient.post(BuildConfig.SERVER_URL + apiPath, null,
                buildRequestBody(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.cancel();
                } catch (Exception e) {
                }

                if (msg.what == 1) {
                    JSONObject jsonObject = parseResponse(msg);
                    int code = jsonObject.getIntValue("code");
                    if (code == ApiStatus.SUCCESS.getCode()) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data == null) {
                            return;
                        }

                        // Sets the check-code line and the register link to shown, and the
                        // password line to hidden, before the screen finishes.
                        checkCodeLine.setVisibility(View.VISIBLE);
                        passwordLine.setVisibility(View.GONE);
                        registerLine.setVisibility(View.VISIBLE);

                        saveCustomer(data);

                        MsgSyncStarter.start(getApplicationContext());

                        setResult(ResultCode.RESULT_SUCCESS.getCode());
                        finish();
                    } else {
                        ToastHelper.showToast(getApplicationContext(),
                                jsonObject.getString("msg"));
                        return;
                    }
                } else {
                    ToastHelper.showToast(getApplicationContext(),
                            ErrorCode.NET_ERROR.getDescription());
                    return;
                }
            }
        });
    }

    /**
     * Reads the phone, password, checkCode and loginType fields at call time, so login and
     * register must set them first. The password is sent only as Hasher.hash of password + salt +
     * password. In a check-code login it may be null or empty, and null concatenates as "null", so
     * a hash is computed either way.
     */
    private RequestBody buildRequestBody() {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        Map<String, Object> params = new HashMap<>(4);
        params.put("phone", phone);
        params.put("password", Hasher.hash(password + passwordSalt + password));
        params.put("checkCode", checkCode);
        params.put("loginType", loginType);

        String json = JSON.toJSONString(params);
        return RequestBody.create(mediaType, json);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Every view is looked up before the setup calls below, because their listeners use these
        // fields.
        phoneInput = (EditText) findViewById(R.id.phone);
        checkCodeInput = (EditText) findViewById(R.id.check_code);
        passwordInput = (EditText) findViewById(R.id.passWord);
        timerText = (TextView) findViewById(R.id.timer);
        switchToRegister = (TextView) findViewById(R.id.button_register);
        passwordLine = (LinearLayout) findViewById(R.id.line_password);
        registerLine = (LinearLayout) findViewById(R.id.line_switch_register);
        sendCodeButton = (TextView) findViewById(R.id.send_check_code);
        switchLoginType = (TextView) findViewById(R.id.switch_login_type);
        checkCodeLine = (LinearLayout) findViewById(R.id.line_check_code);
        submitButton = (Button) findViewById(R.id.button_login);
        passwordToggle = (ImageView) findViewById(R.id.hide_show_password);

        restoreSavedPhone();
        setupSubmit();
        bindRegisterSwitch();
        setupLoginTypeSwitch();
        setupSendCode();
        setupPasswordToggle();
    }

    @Override
    protected void onDestroy() {
        // A running countdown would keep updating the views of the finished screen.
        codeCountDown.cancel();
        super.onDestroy();
    }
}
