/*
 * Exercises the settings screens, logout, account deletion, the About screen's version check and
 * update download, the web view pages and the WeChat registration receiver under Robolectric. The
 * checks cover view visibility, started intents, dialogs and toasts, and what the gateway answers
 * afterwards. Session state is read from the customer preferences through AppTestBase, and apiCode
 * asks the gateway whether a token still works. Update tests set the latest version in the
 * gateway's store, wait for the About screen to show its tip, accept the update dialog, then
 * replay the DownloadManager's ending with finishDownload.
 */
package com.callatra.scala.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.callatra.scala.AppTestBase;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.activity.MainActivity;
import com.callatra.scala.activity.aboutGoodChoice.AboutGoodChoiceActivity;
import com.callatra.scala.activity.account.AccountDeleteActivity;
import com.callatra.scala.activity.account.AccountSecurityActivity;
import com.callatra.scala.activity.appRegister.AppRegister;
import com.callatra.scala.activity.personalInfo.PersonalInfoActivity;
import com.callatra.scala.activity.qualify.QualifyActivity;
import com.callatra.scala.activity.setting.SettingActivity;
import com.callatra.scala.activity.webView.WebViewActivity;
import com.callatra.scala.enums.ApiStatus;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Settings, logout, account deletion, about (version check, update download), web view and the
 * WeChat registration receiver, against the stub gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /**
     * Puts the store's latest version back to 8.0.9, the version the About screen shows as
     * current, so a newer version set by one test is not offered in the next.
     */
    @After
    public void resetVersion() {
        servers.store().setLatestVersion(9, "8.0.9", null);
    }

    // ---- jobs ----

    @Test
    public void logoutFromTheMineTabClearsTheTokenAndShowsLogin() throws Exception {
        String token = login(newPhone());
        Intent mine = new Intent(app(), MainActivity.class).putExtra("fragment", "mine");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mine).setup().get();
        // Idling lets the tab's posted work run, so the login button's visibility reflects the
        // session just created.
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.button_login).getVisibility());
        main.findViewById(R.id.setting).performClick();
        // Settings is started for a result, and that result is fed back to MainActivity below.
        ShadowActivity.IntentForResult toSetting = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), toSetting.intent.getComponent().getClassName());

        final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, toSetting.intent).setup().get();
        for (int id : new int[]{R.id.personal_info, R.id.account_security, R.id.button_logout}) {
            assertEquals(View.VISIBLE, setting.findViewById(id).getVisibility());
        }
        setting.findViewById(R.id.button_logout).performClick();
        // Logout calls the gateway off the main thread, so the test waits for the screen to
        // finish.
        waitFor(setting::isFinishing);
        assertEquals("", customer().getString("token", ""));
        // Afterwards the gateway answers the old token with NO_LOGIN.
        assertEquals(ApiStatus.NO_LOGIN.getCode(), apiCode(token));

        // Handing SettingActivity's result code back to MainActivity is what makes the tab show
        // its login button again.
        shadowOf(main).receiveResult(toSetting.intent, shadowOf(setting).getResultCode(), null);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_login).getVisibility());
    }

    @Test
    public void loggedOutSettingsOfferOnlyAboutAndARejectedLogoutKeepsTheToken() throws Exception {
        // With no token stored, the screen hides every entry except About.
        SettingActivity loggedOut = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : new int[]{R.id.personal_info, R.id.personal_info_view, R.id.account_security,
                R.id.account_security_view, R.id.button_logout}) {
            assertEquals(View.GONE, loggedOut.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, loggedOut.findViewById(R.id.about_good_choice).getVisibility());

        // The stored token is not one the gateway issued. The logout still goes out, the gateway's
        // answer turns into the "请先登录" toast, and the screen stays open with the token untouched.
        customer().edit().putString("token", "expired").commit();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.button_logout).performClick();
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(setting.isFinishing());
        assertEquals("expired", customer().getString("token", ""));
    }

    @Test
    public void personalInfoAndQualificationScreensOpen() {
        login(newPhone());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.personal_info).performClick();
        // open consumes the next started intent, checks its class and builds that screen, so the
        // clicks must come in the order the screens were started.
        Activity info = open(setting, PersonalInfoActivity.class);
        assertTrue(hasText(info.getWindow().getDecorView(), "个人信息"));

        setting.findViewById(R.id.about_good_choice).performClick();
        AboutGoodChoiceActivity about = (AboutGoodChoiceActivity) open(setting, AboutGoodChoiceActivity.class);
        about.findViewById(R.id.qualify).performClick();
        Activity qualify = open(about, QualifyActivity.class);
        assertTrue(hasText(qualify.getWindow().getDecorView(), "资质证照"));
    }

    @Test
    public void accountDeletionAsksFirstThenClearsTheCustomerAndGoesToMine() throws Exception {
        String token = login(newPhone());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.account_security).performClick();
        Activity security = open(setting, AccountSecurityActivity.class);
        security.findViewById(R.id.delete_account).performClick();
        Activity delete = open(security, AccountDeleteActivity.class);

        // The first confirm only opens a dialog; giving up there must leave both the stored token
        // and the gateway session working.
        delete.findViewById(R.id.confirm_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.give_up_delete).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(token, customer().getString("token", ""));
        assertEquals(ApiStatus.SUCCESS.getCode(), apiCode(token));

        delete.findViewById(R.id.confirm_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.continue_delete).performClick();
        final ShadowActivity shadowDelete = shadowOf(delete);
        Intent[] next = new Intent[1];
        // The lambda cannot assign a local, so the started intent is captured through a
        // one-element array.
        waitFor(() -> (next[0] = shadowDelete.getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("mine", next[0].getStringExtra("fragment"));
        // Only the CLEAR_TOP bit is required here, unlike the exact flag check used on the pay
        // screens.
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Deletion empties the customer preferences entirely, not just the token.
        assertTrue(customer().getAll().isEmpty());
        assertEquals("注销账号成功", ShadowToast.getTextOfLatestToast());
        assertEquals(ApiStatus.NO_LOGIN.getCode(), apiCode(token));
    }

    @Test
    public void aboutOffersTheNewerVersionDownloadsAndInstallsIt() throws Exception {
        servers.store().setLatestVersion(10, "8.1.0", null);
        AboutGoodChoiceActivity about = startDownload();
        // The current version text is "优选好店version:" followed by the app's own version name,
        // 8.0.9.
        assertEquals("优选好店version:8.0.9", text(about, R.id.current_version));
        assertEquals("new", badge(about).getText().toString());
        assertEquals(View.VISIBLE, badge(about).getVisibility());

        // Request id 0 is the first download of this test.
        DownloadManager.Request request = shadowDownloads().getRequest(0);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        // With no URL set in the store, the request points at the gateway's static download path,
        // and the file name is built from the version name: 8.1.0 gives scala-8.1.0.apk.
        assertTrue(shadowRequest.getUri().toString().endsWith("/gateway/static/download/scala-8.1.0.apk"));
        assertEquals("scala-8.1.0.apk", shadowRequest.getTitle().toString());
        // The file is saved under the app's external "apk" files directory.
        assertTrue(shadowRequest.getDestination().getPath()
                .startsWith(about.getExternalFilesDir("apk").getPath()));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(progress.findViewById(R.id.progressBar_horizontal) != null);

        // On success the screen opens the APK through a FileProvider content URI with the
        // package-archive type, then kills its own process.
        finishDownload(about, 0, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.callatra.scala.fileProvider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("scala-8.1.0.apk"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theSameVersionIsTheNewest() throws Exception {
        AboutGoodChoiceActivity about = answered(() -> Robolectric.buildActivity(AboutGoodChoiceActivity.class).setup().get());
        // When the latest version equals the current one, the tip text is empty and no badge is
        // added.
        assertEquals("", text(about, R.id.newer_version_tips));
        assertNull(badge(about));
        about.findViewById(R.id.check_update).performClick();
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDownloadThatIsNoApkOrFailsInstallsNothing() throws Exception {
        // The store now points the download at a zip, so the finished file is not an APK.
        servers.store().setLatestVersion(10, "8.1.0", "http://127.0.0.1:" + servers.gatewayPort() + "/gateway/static/update.zip");
        AboutGoodChoiceActivity about = startDownload();
        finishDownload(about, 0, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("下载的文件不是有效的安装文件", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());

        // A second update click starts a second request, id 1, which is then failed.
        about.findViewById(R.id.check_update).performClick();
        clickUpdate();
        finishDownload(about, 1, DownloadManager.STATUS_FAILED);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());
        // Neither ending starts the installer or kills the process.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aDownloadCancelledFromItsNotificationClosesTheProgress() throws Exception {
        servers.store().setLatestVersion(10, "8.1.0", null);
        AboutGoodChoiceActivity about = startDownload();
        final Dialog progress = ShadowDialog.getLatestDialog();
        ((DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE)).remove(0);
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void serviceProtocolAndPrivacyOpenInTheWebView() {
        AboutGoodChoiceActivity about = Robolectric.buildActivity(AboutGoodChoiceActivity.class).setup().get();
        // Each entry pairs the expected title with the path the web view must load.
        String[][] entries = {{"服务协议", "/static/service_protocol/service_protocol.html"},
                {"隐私政策", "/static/private_auth/private_auth.html"}};
        int[] ids = {R.id.service_protocol, R.id.private_auth};
        for (int i = 0; i < ids.length; i++) {
            about.findViewById(ids[i]).performClick();
            Intent intent = shadowOf(about).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(entries[i][0], text(web, R.id.name_text));
            String loaded = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
            // The loaded URL is SERVER_URL plus the page path plus a time query.
            assertTrue(loaded, loaded.startsWith(BuildConfig.SERVER_URL + entries[i][1] + "?time="));
            web.findViewById(R.id.back).performClick();
            assertTrue(web.isFinishing());
        }
    }

    @Test
    public void appRegisterRegistersTheAppWhenWeChatRefreshes() throws Exception {
        // WeChat installed: the SDK registers only with an app signed with WeChat's certificate.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The SDK checks the WeChat package's signature against its private WX_APP_SIGNATURE
        // constant, so the constant is read by reflection and used as the fake package's
        // signature.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        wechat.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        shadowOf(app().getPackageManager()).installPackage(wechat);

        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // The manifest must route the refresh action to AppRegister for the broadcast below to
        // reach it.
        assertEquals(AppRegister.class.getName(), app().getPackageManager()
                .queryBroadcastReceivers(refresh, 0).get(0).activityInfo.name);
        app().sendBroadcast(refresh);
        // Idling runs the receiver, which makes the SDK send its register broadcast.
        idle();
        boolean registered = false;
        // Registration counts only if some sent broadcast has the register action and its message
        // content names the app id.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            registered |= "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(sent.getAction())
                    && sent.getStringExtra("_mmessage_content").equals("weixin://registerapp?appid=YOUR_WECHAT_APP_ID");
        }
        assertTrue(registered);
    }

    // ---- helpers ----

    /** The About screen with a newer version offered, the update dialog accepted. */
    private AboutGoodChoiceActivity startDownload() throws Exception {
        // The version check answers asynchronously, so the test waits for the "有新版本" tip before
        // clicking.
        final AboutGoodChoiceActivity about = Robolectric.buildActivity(AboutGoodChoiceActivity.class).setup().get();
        waitFor(() -> "有新版本".equals(text(about, R.id.newer_version_tips)));
        about.findViewById(R.id.check_update).performClick();
        clickUpdate();
        assertTrue(shadowDownloads().getRequestCount() > 0);
        return about;
    }

    private static void clickUpdate() {
        // The dialog must be the AlertDialog with the "发现新版本" message; its positive button starts
        // the download.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** What the DownloadManager does at the end: a status, then the completion broadcast; the progress dialog closes. */
    private static void finishDownload(Context context, long id, int status) throws Exception {
        // The dialog is captured first, because the completion handling closes it and a later
        // lookup could return a different one.
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The status must be set before the broadcast, because the screen reads it when the
        // broadcast arrives.
        shadowOf(shadowDownloads().getRequest(id)).setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        waitFor(() -> !progress.isShowing());
    }

    private static ShadowDownloadManager shadowDownloads() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static Activity open(Activity from, Class<? extends Activity> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static boolean hasText(View view, String text) {
        // Walks the view tree depth first and stops at the first TextView whose whole text equals
        // the given string.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The badge the About screen puts beside newer_version_red_point, or null. */
    private static BadgeView badge(Activity about) {
        // The badge is added as a sibling of newer_version_red_point, so it is searched for among
        // that view's parent's children; the first BadgeView found is returned.
        ViewGroup parent = (ViewGroup) about.findViewById(R.id.newer_version_red_point).getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof BadgeView) {
                return (BadgeView) parent.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The code the gateway answers a token-only call (the message list) with: 0 while the token is valid. */
    private static int apiCode(String token) {
        return gateway("/msg-service/msgAction/getPage?pageSize=10&pageNo=1", token, null).getIntValue("code");
    }
}
