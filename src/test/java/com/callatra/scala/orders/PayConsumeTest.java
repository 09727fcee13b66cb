/*
 * Drives the pay and consume screens under Robolectric against the gateway that AppTestBase runs,
 * checking what each screen shows, which screen it starts next and what the gateway's store
 * records for the order. Orders come from helpers shared with MineOrdersTest. The pay screen is
 * built with the extras the order list passes. Alipay is made available by registering an activity
 * for alipays links in the shadow package manager. WeChat answers go through the SDK's own send
 * path and are read back from the application's started intents. Steps that depend on background
 * work poll with waitFor before reading toasts or started activities.
 */
package com.callatra.scala.orders;

import static com.callatra.scala.orders.MineOrdersTest.mineTab;
import static com.callatra.scala.orders.MineOrdersTest.order;
import static com.callatra.scala.orders.MineOrdersTest.row;
import static com.callatra.scala.orders.MineOrdersTest.rows;
import static com.callatra.scala.orders.MineOrdersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.callatra.scala.AppTestBase;
import com.callatra.scala.R;
import com.callatra.scala.activity.MainActivity;
import com.callatra.scala.activity.consume.ConsumeResultActivity;
import com.callatra.scala.activity.consume.QrCodeActivity;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.activity.pay.PayActivity;
import com.callatra.scala.activity.pay.PayResultActivity;
import com.callatra.scala.wxapi.WXPayEntryActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Paying an order (WeChat, Alipay, the result) and consuming it by its QR code, from the screens
 * the order list opens, against the stub gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class PayConsumeTest extends AppTestBase {

    /**
     * PayTask's result status is static, so a test that sets 9000 would otherwise carry it into
     * every test that runs after it.
     */
    @After
    public void unpaid() {
        PayTask.setResultStatus("4000");
    }

    /** The pay screen as the order list's pay button opens it. */
    private static PayActivity payScreen(String orderNo) {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and filled from these extras before the caller clicks anything.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra("orderNo", orderNo).putExtra("fee", "98").putExtra("merchantName", "老广茶楼");
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    /** An app that opens alipays:// links, as an installed Alipay would. */
    private static void installAlipay(Activity screen) {
        // Registering both the activity and a VIEW/DEFAULT filter for the alipays scheme lets an
        // intent with an alipays URI resolve to an activity, which the pay screen needs before it
        // will try Alipay.
        ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "com.alipay.Pay");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("alipays");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(alipay);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(alipay, filter);
    }

    /**
     * Reads the solid fill of the GradientDrawable in a check ImageView; the selected method's dot
     * is md_red_500, so comparing against that colour tells which method is picked.
     */
    private static int dot(Activity screen, int id) {
        return ((GradientDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getColor().getDefaultColor();
    }

    /**
     * The flags must equal CLEAR_TOP plus SINGLE_TOP exactly, so any extra flag on the intent
     * fails the check.
     */
    private static void assertBackToMine(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("mine", intent.getStringExtra("fragment"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
    }

    @Test
    public void payingWithoutWeChatOrWithAnUnpaidAlipayAnswerLeavesTheOrderUnpaid() throws Exception {
        String orderNo = order(login(newPhone()), 121, 1, 0).getString("orderNo");
        final PayActivity pay = payScreen(orderNo);
        assertEquals("98", text(pay.getWindow().getDecorView(), R.id.fee));
        assertEquals("老广茶楼", text(pay.getWindow().getDecorView(), R.id.merchantName));
        int red = ContextCompat.getColor(pay, R.color.md_red_500);
        // WeChat starts out selected, so its dot is the red one before anything is clicked.
        assertEquals(red, dot(pay, R.id.wx_pay_check));

        // No WeChat package is installed in the shadow package manager, so paying with the default
        // method stops at a toast.
        pay.findViewById(R.id.button_pay).performClick();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        pay.findViewById(R.id.line_ali_pay).performClick();
        assertEquals(red, dot(pay, R.id.ali_pay_check));
        // Picking Alipay moves the red dot off WeChat.
        assertFalse(red == dot(pay, R.id.wx_pay_check));
        pay.findViewById(R.id.button_pay).performClick();
        // With no app registered for alipays links yet, Alipay is refused the same way.
        assertEquals("未安装支付宝", ShadowToast.getTextOfLatestToast());

        // with an Alipay app: prePay, then the stand-in answers unpaid; WeChat picked again before
        // the prepay answer leaves that answer to Alipay
        installAlipay(pay);
        pay.findViewById(R.id.button_pay).performClick();
        pay.findViewById(R.id.line_wx_pay).performClick();
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // The failed answer starts no result screen, and the store keeps the order at status 0.
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertEquals(Integer.valueOf(0), servers.store().orderStatus(orderNo));

        // With status 9000 the same path opens the result screen; waitFor is needed because the
        // pay call finishes on another thread.
        PayTask.setResultStatus("9000");
        pay.findViewById(R.id.line_ali_pay).performClick();
        pay.findViewById(R.id.button_pay).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent result = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("98", result.getStringExtra("fee"));

        // The result screen shows the fee in a dialog rather than in its own layout.
        PayResultActivity shown = Robolectric.buildActivity(PayResultActivity.class, result).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("98", text(dialog.getWindow().getDecorView(), R.id.pay_result_fee));
        // Each getNextStartedActivity call consumes an intent, so the first check reads the one
        // the back key started and the second reads the one the close button started.
        shown.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertBackToMine(shadowOf(shown).getNextStartedActivity());
        dialog.findViewById(R.id.pay_result_close).performClick();
        assertFalse(dialog.isShowing());
        assertBackToMine(shadowOf(shown).getNextStartedActivity());
    }

    /** The intent WeChat sends back for a payment, built by the SDK's own channel as WeChat builds it. */
    private static Intent weChatAnswer(int errCode, String extData) {
        // toBundle writes errCode and extData into the bundle; the token key is added beside them
        // so the entry activity accepts the message.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.extData = extData;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.callatra.scala";
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = bundle;
        // send starts the target activity from the application context, so the started intent is
        // captured on the application's shadow rather than on an activity's.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void weChatsAnswerOpensTheResultWithItsFeeOrSaysItFailed() throws Exception {
        // errCode 0 opens the result screen with extData as its fee, and the entry activity
        // finishes itself.
        WXPayEntryActivity paid = Robolectric.buildActivity(WXPayEntryActivity.class, weChatAnswer(0, "35.00")).setup().get();
        Intent result = shadowOf(paid).getNextStartedActivity();
        assertEquals(PayResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("35.00", result.getStringExtra("fee"));
        assertTrue(paid.isFinishing());

        // Any non-zero code here, -1, starts nothing and only shows the failure toast.
        WXPayEntryActivity failed = Robolectric.buildActivity(WXPayEntryActivity.class, weChatAnswer(-1, "35.00")).setup().get();
        assertNull(shadowOf(failed).getNextStartedActivity());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingThePayScreenAsksFirst() throws Exception {
        // The order number is never sent anywhere in this test, so any value will do.
        PayActivity pay = payScreen("1");
        pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Continuing closes the dialog and keeps the pay screen open; only give_up_pay finishes
        // it.
        dialog.findViewById(R.id.continue_pay).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(pay.isFinishing());

        pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.give_up_pay).performClick();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payingWithoutASessionOpensLogin() throws Exception {
        // With no login and Alipay both picked and installed, paying reaches the point where a
        // session is needed and starts login for a result instead.
        PayActivity pay = payScreen("1");
        pay.findViewById(R.id.line_ali_pay).performClick();
        installAlipay(pay);
        pay.findViewById(R.id.button_pay).performClick();
        Intent login = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void theQrCodeIsConsumedOnTheGatewayAndTheResultOpensOnce() throws Exception {
        // The order row's QR button starts QrCodeActivity, which is then built from the intent
        // that MainActivity started.
        String orderNo = order(login(newPhone()), 111, 2, 1).getString("orderNo");
        MainActivity main = mineTab();
        ListView list = rows(main, 1);
        row(list, 0).findViewById(R.id.show_qr_code).performClick();
        QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("70.00", text(qr.getWindow().getDecorView(), R.id.textView_fee));

        // the merchant scans the code and opens its URL on the gateway
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.image_qrCode)).getDrawable()).getBitmap();
        // The bitmap's ARGB pixels are fed through RGBLuminanceSource and HybridBinarizer to
        // ZXing's QRCodeReader, which returns the text encoded in the code.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The URL must carry both the order number and the consume code the store holds for it.
        assertTrue(url, url.contains("orderNo=" + orderNo + "&consumeCode=" + servers.store().consumeCode(orderNo)));
        // Opening the URL directly plays the merchant's scan; afterwards the store holds status 8
        // for the order.
        HttpURLConnection scan = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, scan.getResponseCode());
        scan.disconnect();
        assertEquals(Integer.valueOf(8), servers.store().orderStatus(orderNo));

        // The screen's poller notices the new status and starts the result screen from its own
        // thread, hence the wait.
        waitFor(() -> shadowOf(qr).peekNextStartedActivity() != null);
        Intent result = shadowOf(qr).getNextStartedActivity();
        assertEquals(ConsumeResultActivity.class.getName(), result.getComponent().getClassName());
        // refreshThread is private, so it is read by reflection; joining it ensures no later poll
        // can start a second result screen.
        Thread poller = ReflectionHelpers.getField(qr, "refreshThread");
        poller.join(5000);
        assertFalse(poller.isAlive());
        // Idling the main looper runs any posts the poller queued, so an empty started-activity
        // queue here means the result opened only once.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(qr).getNextStartedActivity());

        ConsumeResultActivity done = Robolectric.buildActivity(ConsumeResultActivity.class, result).setup().get();
        done.findViewById(R.id.consume_result_back).performClick();
        assertBackToMine(shadowOf(done).getNextStartedActivity());
    }

    @Test
    public void aCodeNotConsumedClosesItsScreenAfterTheLastPollAndThePollerEnds() throws Exception {
        // The QR screen is built here with hand-made extras instead of through the order list.
        String orderNo = order(login(newPhone()), 111, 1, 1).getString("orderNo");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrCodeActivity.class).putExtra("orderNo", orderNo)
                .putExtra("consumeCode", servers.store().consumeCode(orderNo)).putExtra("fee", "35.00");
        QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, intent).setup().get();
        // ten polls three seconds apart
        Thread poller = ReflectionHelpers.getField(qr, "refreshThread");
        // Ten polls three seconds apart take about 30 seconds, so a 40000 ms join leaves about 10
        // seconds of margin before the check that the poller has ended.
        poller.join(40000);
        assertFalse(poller.isAlive());
        // After the last poll finds no scan, the screen finishes itself.
        assertTrue(qr.isFinishing());
    }
}
