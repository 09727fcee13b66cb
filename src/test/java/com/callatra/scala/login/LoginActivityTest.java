/*
 * Drives LoginActivity in Robolectric through code login, password login and register, checking
 * the result it sets and what it stores under the "customer" preferences. Static helpers type into
 * fields, tap "send code" and read the code the stub store made, and submit by tapping the login
 * button and waiting for the screen to finish; MessageTabTest reuses register and loginByCode.
 * Tests that need a known customer register a fresh phone first, then drop the token or the whole
 * customer entry so the next screen starts logged out. Refused checks are tapped directly, not
 * through submit, since submit waits for a finish that never comes.
 */
package com.callatra.scala.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callatra.scala.AppTestBase;
import com.callatra.scala.R;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.ResultCode;
import com.callatra.scala.util.PrefsHelper;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The login screen as its callers start it (no extras), against the stub gateway: SMS-code login,
 * password login, register, and the checks before a request.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    static LoginActivity open() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and its listeners bound before a test touches them.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps "send code", waits until the button is blocked, and returns the code the gateway made. */
    static String sendCode(Activity a, String phone) throws Exception {
        final View send = a.findViewById(R.id.send_check_code);
        send.performClick();
        // Waiting for the button to be blocked puts the read of the store after the tap has been
        // handled; reading right after the click could find no code for this phone yet.
        waitFor(() -> !send.isClickable());
        return servers.store().lastCheckCode(phone);
    }

    static void submit(final Activity a) throws Exception {
        a.findViewById(R.id.button_login).performClick();
        // Returns only once the activity is finishing, so a submit that a check or the gateway
        // refuses never returns here; the refusal tests click the button directly instead.
        waitFor(a::isFinishing);
    }

    static void loginByCode(Activity a, String phone) throws Exception {
        type(a, R.id.phone, phone);
        type(a, R.id.check_code, sendCode(a, phone));
        submit(a);
    }

    /** Registers the phone through the register mode; the app is then logged in as that customer. */
    static void register(String phone, String password) throws Exception {
        LoginActivity a = open();
        // Register mode is entered before typing, so the password row it shows is there to fill.
        a.findViewById(R.id.button_register).performClick();
        type(a, R.id.phone, phone);
        type(a, R.id.check_code, sendCode(a, phone));
        type(a, R.id.passWord, password);
        submit(a);
    }

    private static void assertLoggedInAs(Activity a, String phone) {
        assertEquals(ResultCode.RESULT_SUCCESS.getCode(), shadowOf(a).getResultCode());
        assertEquals(phone, customer().getString("phone", null));
        assertTrue(StringUtils.isNotBlank(customer().getString("realName", null)));
        assertTrue(StringUtils.isNotBlank(customer().getString("token", null)));
    }

    @Test
    public void codeLoginCountsDownAndStoresTheCustomer() throws Exception {
        String phone = newPhone();
        register(phone, "abc123");
        // Only the token goes; the stored phone stays, which is why the new screen below finds it
        // already filled in.
        PrefsHelper.removePref(RuntimeEnvironment.getApplication(), "customer", "token");

        LoginActivity a = open();
        assertEquals(phone, ((EditText) a.findViewById(R.id.phone)).getText().toString());
        String code = sendCode(a, phone);
        TextView timer = (TextView) a.findViewById(R.id.timer);
        assertTrue(timer.getText().toString().matches("\\(\\d+\\)"));
        // Runs 61 seconds of main-looper time, past the end of the countdown, so the timer is
        // emptied and the button can be tapped again; the code sent earlier is still the one
        // submitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("", timer.getText().toString());
        assertTrue(a.findViewById(R.id.send_check_code).isClickable());

        type(a, R.id.check_code, code);
        submit(a);
        assertLoggedInAs(a, phone);
    }

    @Test
    public void passwordLoginAfterSwitchingByTheLabel() throws Exception {
        String phone = newPhone();
        register(phone, "abc123");
        // The whole customer entry is cleared here, so the phone is not prefilled and has to be
        // typed below.
        PrefsHelper.clearPrefs(RuntimeEnvironment.getApplication(), "customer");

        LoginActivity a = open();
        TextView switchType = (TextView) a.findViewById(R.id.switch_login_type);
        switchType.performClick();
        // After one tap the label offers the way back to code login, and the password row replaces
        // the code row.
        assertEquals("验证码登录", switchType.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.line_password).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.line_check_code).getVisibility());
        type(a, R.id.phone, phone);
        type(a, R.id.passWord, "abc123");
        submit(a);
        assertLoggedInAs(a, phone);
    }

    @Test
    public void registerLogsTheNewCustomerIn() throws Exception {
        String phone = newPhone();
        LoginActivity a = open();
        a.findViewById(R.id.button_register).performClick();
        assertEquals("注册", ((TextView) a.findViewById(R.id.button_login)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.line_password).getVisibility());
        // Register mode hides the row that holds its own switch.
        assertEquals(View.GONE, a.findViewById(R.id.line_switch_register).getVisibility());
        type(a, R.id.phone, phone);
        type(a, R.id.check_code, sendCode(a, phone));
        type(a, R.id.passWord, "abc123");
        submit(a);
        assertLoggedInAs(a, phone);
    }

    @Test
    public void eachCheckStopsTheRequestWithItsMessage() {
        LoginActivity a = open();
        // With an empty phone even sending a code is stopped before any request.
        a.findViewById(R.id.send_check_code).performClick();
        assertEquals(ErrorCode.PHONE_EMPTY.getDescription(), ShadowToast.getTextOfLatestToast());
        // Five digits pass the empty check but fail the phone format check.
        type(a, R.id.phone, "12345");
        a.findViewById(R.id.button_login).performClick();
        assertEquals(ErrorCode.IS_PHONE_LEGAL.getDescription(), ShadowToast.getTextOfLatestToast());
        type(a, R.id.phone, newPhone());
        a.findViewById(R.id.button_login).performClick();
        assertEquals(ErrorCode.CHECK_CODE_EMPTY.getDescription(), ShadowToast.getTextOfLatestToast());
        // Password mode drops the code check and asks for a password instead.
        a.findViewById(R.id.switch_login_type).performClick();
        a.findViewById(R.id.button_login).performClick();
        assertEquals(ErrorCode.PASSWORD_EMPTY.getDescription(), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.button_register).performClick();
        type(a, R.id.phone, newPhone());
        // The code is filled only so the checks get as far as the password; "abc12" has five
        // characters and is refused as too simple, while the six-character "abc123" the other
        // tests use goes through.
        type(a, R.id.check_code, "123456");
        type(a, R.id.passWord, "abc12");
        a.findViewById(R.id.button_login).performClick();
        assertEquals(ErrorCode.PASSWORD_TOO_SIMPLE.getDescription(), ShadowToast.getTextOfLatestToast());
        // None of the refused checks closed the screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void aRefusedLoginShowsTheGatewayMessageAndStaysOpen() throws Exception {
        String phone = newPhone();
        register(phone, "abc123");
        PrefsHelper.clearPrefs(RuntimeEnvironment.getApplication(), "customer");

        LoginActivity a = open();
        a.findViewById(R.id.switch_login_type).performClick();
        type(a, R.id.phone, phone);
        // One character off the registered password, so the gateway refuses and its own message is
        // toasted; waitFor covers the time the answer takes.
        type(a, R.id.passWord, "abc124");
        a.findViewById(R.id.button_login).performClick();
        waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // The refused login stored no token.
        assertEquals("", customer().getString("token", ""));
    }
}
