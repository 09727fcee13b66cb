/*
 * Robolectric tests for phone top-up, run against the gateway served by the base class, covering
 * the top-up screen, the grouped data packages screen, the benefit detail screen and the contact
 * picker. Most tests first log in a number, build TopUpActivity, and poll with waitForGrids until
 * the bill-credit and data grids show the merchant chosen for that number's carrier. They then act
 * on views and check the shown texts, the started intents and the orders stored by the gateway.
 * The helpers grid, item and text read views, and item idles the main looper so rows exist. The
 * Contacts provider answers the queries the activity makes after a contact is picked.
 */
package com.callatra.scala.topup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.AppTestBase;
import com.callatra.scala.R;
import com.callatra.scala.activity.biz.topUp.TopUpActivity;
import com.callatra.scala.activity.biz.topUp.TopUpBenefitDetailActivity;
import com.callatra.scala.activity.biz.topUp.TopUpFlowActivity;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.activity.pay.PayActivity;
import com.callatra.scala.activity.webView.WebViewActivity;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.enums.ResultCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * Phone top-up: TopUpActivity as the home tab's top-up tile starts it, the data
 * packages screen it opens, and the contact picker, against the stub gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TopUpTest extends AppTestBase {

    // ---- jobs ----

    @Test
    public void loggedOutOpensLoginThenFillsInThePhoneAndItsCarriersGrids() throws Exception {
        // The activity is opened before any login, so it must start the login screen for a result
        // and leave the credit grid without an adapter.
        TopUpActivity a = open();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(OperationType.login.getCode(), login.requestCode);
        assertNull(grid(a, R.id.phone_fee_recycler_view).getAdapter());

        login("13800138000");
        // The login result is delivered with the login intent, so the activity matches it to its
        // request. Only after this does it read the saved number and tell its carrier.
        shadowOf(a).receiveResult(login.intent, ResultCode.RESULT_SUCCESS.getCode(), null);
        assertEquals("13800138000", text(a, R.id.local_phone_num));
        assertEquals("中国移动", text(a, R.id.tips));
        RecyclerView fee = grid(a, R.id.phone_fee_recycler_view);
        RecyclerView flow = grid(a, R.id.flow_function_recycler_view);
        // Numbers starting 138 and 139 are expected to load merchant "15", 186 "16", and 133 and
        // 189 "17"; each grid check below relies on this.
        waitForGrids(fee, flow, "15");
        View first = item(fee, 0);
        assertEquals("30元话费", text(first, R.id.benefit_name));
        assertEquals("30", text(first, R.id.face_value));
        assertEquals("流量包", text(item(flow, 0), R.id.benefit_name));
    }

    @Test
    public void typingAnotherNumberReloadsTheGridsForItsCarrier() throws Exception {
        login("13900139000");
        TopUpActivity a = open();
        RecyclerView fee = grid(a, R.id.phone_fee_recycler_view);
        RecyclerView flow = grid(a, R.id.flow_function_recycler_view);
        waitForGrids(fee, flow, "15");

        ((EditText) a.findViewById(R.id.local_phone_num)).setText("18612345678");
        assertEquals("中国联通", text(a, R.id.tips));
        waitForGrids(fee, flow, "16");
        assertEquals("211", text(item(fee, 0), R.id.benefit_id));
        assertEquals("214", text(item(flow, 0), R.id.benefit_id));
    }

    @Test
    public void pullingDownReloadsTheGridsAndStopsTheSpinner() throws Exception {
        login("13400134000");
        TopUpActivity a = open();
        final RecyclerView fee = grid(a, R.id.phone_fee_recycler_view);
        RecyclerView flow = grid(a, R.id.flow_function_recycler_view);
        waitForGrids(fee, flow, "15");
        // The old adapter is kept so the wait can tell that a fresh one was bound, rather than
        // passing on the adapter still showing.
        final RecyclerView.Adapter shown = fee.getAdapter();
        final SwipeRefreshLayout spinner = (SwipeRefreshLayout) a.findViewById(R.id.home_refresh_layout);
        pull(a, R.id.home_refresh_layout);
        // Both conditions are needed: a new adapter can be bound while the spinner is still
        // turning.
        waitFor(() -> fee.getAdapter() != shown && !spinner.isRefreshing());
        waitForGrids(fee, flow, "15");

        // The flow screen gets a bare intent, so it must find the number on its own.
        TopUpFlowActivity f = Robolectric.buildActivity(TopUpFlowActivity.class, new Intent(a, TopUpFlowActivity.class)).setup().get();
        final RecyclerView packages = grid(f, R.id.phone_flow_recycler_view);
        waitFor(() -> packages.getAdapter().getItemCount() > 0);
        final RecyclerView.Adapter listed = packages.getAdapter();
        int rows = listed.getItemCount();
        final SwipeRefreshLayout flowSpinner = (SwipeRefreshLayout) f.findViewById(R.id.home_refresh_layout);
        pull(f, R.id.home_refresh_layout);
        waitFor(() -> packages.getAdapter() != listed && !flowSpinner.isRefreshing());
        // A reload must give the same rows again, not add them to the list already shown.
        assertEquals(rows, packages.getAdapter().getItemCount());
    }

    @Test
    public void aNumberChangedBeforeTheAnswersCameShowsOnlyTheNewCarriersBenefits() throws Exception {
        login("13200132000");
        TopUpActivity a = open();
        RecyclerView fee = grid(a, R.id.phone_fee_recycler_view);
        RecyclerView flow = grid(a, R.id.flow_function_recycler_view);
        waitForGrids(fee, flow, "16");
        EditText phone = (EditText) a.findViewById(R.id.local_phone_num);
        // Two changes in a row leave the first number's answers pending. The waits below then pass
        // only if those late answers do not overwrite the second number's grids.
        phone.setText("13800138000");
        phone.setText("13300133000");
        Thread.sleep(500); // the answers of both loads wait on the main looper
        waitForGrids(fee, flow, "17");

        TopUpFlowActivity f = Robolectric.buildActivity(TopUpFlowActivity.class, new Intent(a, TopUpFlowActivity.class)).setup().get();
        final RecyclerView packages = grid(f, R.id.phone_flow_recycler_view);
        // Six rows are two headers, each followed by two packages, as the span checks further down
        // show.
        waitFor(() -> packages.getAdapter().getItemCount() == 6);
        EditText flowPhone = (EditText) f.findViewById(R.id.local_phone_num);
        flowPhone.setText("13800138000");
        flowPhone.setText("13300133000");
        Thread.sleep(500);
        waitFor(() -> packages.getAdapter().getItemCount() == 6);
        assertEquals("20GB月包", text(item(packages, 4), R.id.benefit_name));
    }

    @Test
    public void contactsButtonAsksForReadContactsAndFillsInThePickedContact() throws Exception {
        login("13700137000");
        TopUpActivity a = open();
        RecyclerView fee = grid(a, R.id.phone_fee_recycler_view);
        RecyclerView flow = grid(a, R.id.flow_function_recycler_view);
        waitForGrids(fee, flow, "15");
        // The provider is registered under the contacts authority, so the activity's queries after
        // the pick reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        a.findViewById(R.id.contracts).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        assertNotEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // The permission is granted in the shadow application, and the result is then handed to
        // the activity by hand, because Robolectric does not answer the request itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // Contact 8 comes back as a URI with the id appended, as the contacts app returns it; the
        // provider serves its name and its number "133-0000 1111".
        Intent picked = new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 8));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // The screen must show the number with its dash and space removed.
        assertEquals("13300001111", text(a, R.id.local_phone_num));
        assertEquals("李四", text(a, R.id.contract_name));
        assertEquals("中国电信", text(a, R.id.tips));
        // The picked number has another carrier, so the grids switch to merchant "17".
        waitForGrids(fee, flow, "17");
    }

    @Test
    public void creditItemOrdersForTheEnteredNumberAndOpensPay() throws Exception {
        // The token is kept so the stored order can be read back through the gateway.
        String token = login("13500135000");
        TopUpActivity a = open();
        RecyclerView fee = grid(a, R.id.phone_fee_recycler_view);
        RecyclerView flow = grid(a, R.id.flow_function_recycler_view);
        waitForGrids(fee, flow, "15");
        ((EditText) a.findViewById(R.id.local_phone_num)).setText("13600136000");
        waitForGrids(fee, flow, "15");

        item(fee, 0).performClick();
        Intent pay = waitForStarted(a);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        String orderNo = pay.getStringExtra("orderNo");
        // The order is listed under the logged-in account, while its attach holds the typed phone
        // and type 1 for bill credit.
        assertEquals(servers.store().lastOrderNo("13500135000"), orderNo);
        // The credit row shows face value "30", but the pay screen gets "29.50", so the fee sent
        // is a price apart from the face value, with two decimals.
        assertEquals("29.50", pay.getStringExtra("fee"));
        assertEquals("中国移动充值中心", pay.getStringExtra("merchantName"));
        JSONObject attach = attachOf(token, orderNo);
        assertEquals("13600136000", attach.getString("phone"));
        assertEquals(1, attach.getIntValue("type"));
    }

    @Test
    public void dataItemOpensTheGroupedPackagesWhoseItemsOrder() throws Exception {
        String token = login("18600186000");
        TopUpActivity a = open();
        RecyclerView flowFunctions = grid(a, R.id.flow_function_recycler_view);
        waitForGrids(grid(a, R.id.phone_fee_recycler_view), flowFunctions, "16");
        item(flowFunctions, 0).performClick();
        // A data row opens the flow screen with a plain start, not for a result.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(TopUpFlowActivity.class.getName(), opened.getComponent().getClassName());

        // The flow screen is built with the intent it was started with, so it receives whatever
        // extras the top-up screen put in.
        TopUpFlowActivity f = Robolectric.buildActivity(TopUpFlowActivity.class, opened).setup().get();
        assertEquals("中国联通", text(f, R.id.tips));
        final RecyclerView packages = grid(f, R.id.phone_flow_recycler_view);
        waitFor(() -> packages.getAdapter() != null && packages.getAdapter().getItemCount() == 6);
        assertEquals("日包", text(item(packages, 0), R.id.classify3_name));
        // Header rows take 3 spans and package rows 1 each.
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) packages.getLayoutManager()).getSpanSizeLookup();
        assertEquals(3, spans.getSpanSize(0));
        assertEquals(1, spans.getSpanSize(1));
        assertEquals("月包", text(item(packages, 3), R.id.classify3_name));
        View row = item(packages, 2);
        assertEquals("3GB日包", text(row, R.id.benefit_name));
        // The row shows "9", while the pay screen gets "9.00".
        assertEquals("9", text(row, R.id.real_value));

        row.performClick();
        Intent pay = waitForStarted(f);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("9.00", pay.getStringExtra("fee"));
        assertEquals("中国联通充值中心", pay.getStringExtra("merchantName"));
        JSONObject attach = attachOf(token, pay.getStringExtra("orderNo"));
        assertEquals("18600186000", attach.getString("phone"));
        // Type 2 marks a data order, against type 1 for credit.
        assertEquals(2, attach.getIntValue("type"));
    }

    @Test
    public void anItemWithAMarketingUrlOpensItsPageAndTheOthersOrder() throws Exception {
        login("18900189000");
        TopUpActivity a = open();
        RecyclerView fee = grid(a, R.id.phone_fee_recycler_view);
        waitForGrids(fee, grid(a, R.id.flow_function_recycler_view), "17");
        item(fee, 2).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://203.0.113.1:8100/gateway/static/activity/telecom_gift.html", web.getStringExtra("url"));
        assertEquals("100元话费", web.getStringExtra("name"));
        // The page is fetched to show the gateway really serves the URL passed on.
        HttpURLConnection page = (HttpURLConnection) new URL(web.getStringExtra("url")).openConnection();
        assertEquals(200, page.getResponseCode());
        page.disconnect();
        assertNull(servers.store().lastOrderNo("18900189000"));

        // The other rows of the same grid still go to payment.
        item(fee, 0).performClick();
        assertEquals(PayActivity.class.getName(), waitForStarted(a).getComponent().getClassName());
    }

    // ---- rules ----

    @Test
    public void typedNumberIsCheckedAndItsCarrierToldFromThePrefix() throws Exception {
        login("15000150000");
        TopUpActivity a = open();
        RecyclerView fee = grid(a, R.id.phone_fee_recycler_view);
        waitForGrids(fee, grid(a, R.id.flow_function_recycler_view), "15");
        EditText phone = (EditText) a.findViewById(R.id.local_phone_num);
        // Each pair is a typed text and the tip expected for it. The cases are empty text, a
        // ten-digit number, an invalid prefix, two prefixes with no carrier, and then prefixes of
        // each known carrier.
        String[][] cases = {
                {"", "请输入手机号码"}, {"1500015000", "请输入正确的手机号码"}, {"12000120000", "请输入正确的手机号码"},
                {"14012345678", "无法识别运营商"}, {"19200192000", "无法识别运营商"},
                {"17800178000", "中国移动"}, {"13100131000", "中国联通"}, {"16600166000", "中国联通"},
                {"15300153000", "中国电信"}, {"19900199000", "中国电信"}};
        for (String[] c : cases) {
            phone.setText(c[0]);
            assertEquals(c[0], c[1], text(a, R.id.tips));
            // Every tip that names a carrier starts with the same two characters, which tells
            // known cases apart from the error tips.
            boolean known = c[1].startsWith("中国");
            // For each case exactly one of the real and the placeholder layouts is visible: the
            // real one only for a known carrier.
            assertEquals(c[0], known, a.findViewById(R.id.all_layout_item).getVisibility() == View.VISIBLE);
            assertEquals(c[0], !known, a.findViewById(R.id.fake_all_layout_item).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void savedNumberOfUnknownCarrierBindsNoGrid() throws Exception {
        // A saved number with an unknown prefix must show its tip without any loading, so neither
        // screen binds an adapter.
        login("14012340000");
        TopUpActivity a = open();
        assertEquals("14012340000", text(a, R.id.local_phone_num));
        assertEquals("无法识别运营商", text(a, R.id.tips));
        assertNull(grid(a, R.id.phone_fee_recycler_view).getAdapter());
        assertNull(grid(a, R.id.flow_function_recycler_view).getAdapter());

        Intent flow = new Intent(a, TopUpFlowActivity.class);
        TopUpFlowActivity f = Robolectric.buildActivity(TopUpFlowActivity.class, flow).setup().get();
        assertEquals("无法识别运营商", text(f, R.id.tips));
        assertNull(grid(f, R.id.phone_flow_recycler_view).getAdapter());
    }

    @Test
    public void benefitDetailOpensWithMerchantAndBenefitIds() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopUpBenefitDetailActivity.class);
        intent.putExtra("merchantId", "15");
        intent.putExtra("benefitId", "202");
        // The detail screen is opened directly with the merchant and benefit ids, without going
        // through the grids.
        final TopUpBenefitDetailActivity d = Robolectric.buildActivity(TopUpBenefitDetailActivity.class, intent).setup().get();
        // The order button is awaited because it becomes visible only once the detail has loaded.
        waitFor(() -> d.findViewById(R.id.button_make_order).getVisibility() == View.VISIBLE);
        assertEquals("50元话费", text(d, R.id.benefit_name));
        assertEquals("49", text(d, R.id.fee));
        // a benefit with no props gets an empty list of no height, not one that fills the screen
        assertEquals(0, d.findViewById(R.id.prop_list_view).getLayoutParams().height);
    }

    // ---- helpers ----

    /** Contacts standing in for the phone's: id 7 and 8, each with one number. */
    public static class Contacts extends ContentProvider {
        /**
         * The numbers hold dashes and spaces so that the screen's stripping of separators is
         * exercised.
         */
        private static final String[][] PEOPLE = {{"7", "张三", "138-0000-2222"}, {"8", "李四", "133-0000 1111"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Phone queries go to the phone data URI and contact queries to the contact URI; the
            // URI decides which two columns the cursor has.
            boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            MatrixCursor cursor = new MatrixCursor(phones
                    ? new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (String[] p : PEOPLE) {
                // A phone query matches only the exact selection text "contact_id = <id>", and a
                // contact query matches the id in the URI's last segment.
                if (phones ? selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + p[0])
                        : p[0].equals(uri.getLastPathSegment())) {
                    // Each matching row holds the id plus either the number or the name.
                    cursor.addRow(new Object[]{p[0], phones ? p[2] : p[1]});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * setup runs the activity through create, start and resume, and makes it visible.
     */
    private static TopUpActivity open() {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(TopUpActivity.class, new Intent(app, TopUpActivity.class)).setup().get();
    }

    /** The attach the stub gateway stored with the customer's order. */
    private static JSONObject attachOf(String token, String orderNo) throws Exception {
        // Only the first 50 orders of the account behind the token are searched, and an order not
        // among them fails the test.
        for (Object o : gateway("/order-service/orderAction/getPage?pageNo=1&pageSize=50", token, null)
                .getJSONObject("data").getJSONArray("list")) {
            if (orderNo.equals(((JSONObject) o).getString("orderNo"))) {
                // The attach is stored as a JSON string, so it is parsed again.
                return JSON.parseObject(((JSONObject) o).getString("attach"));
            }
        }
        throw new AssertionError("no order " + orderNo);
    }

    private static void waitForGrids(final RecyclerView fee, final RecyclerView flow, final String merchantId) throws Exception {
        // The flow grid is expected to show three credit rows and one data row. Matching on the
        // first row's merchant id keeps an older carrier's grid from passing.
        waitFor(() -> fee.getAdapter() != null && fee.getAdapter().getItemCount() == 3
                && flow.getAdapter() != null && flow.getAdapter().getItemCount() == 1
                && merchantId.equals(text(item(fee, 0), R.id.merchant_id)));
    }

    private static Intent waitForStarted(final Activity a) throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so one call both tests for it and
        // captures it. The one-element array lets the lambda hand it out.
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    private static RecyclerView grid(Activity a, int id) {
        return (RecyclerView) a.findViewById(id);
    }

    /** The row at position, once the screen is laid out. */
    private static View item(RecyclerView grid, int position) {
        // Idling the main looper for 50 ms runs pending layout work. Without it the holder for a
        // row just bound can be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        // A missing row fails with its position named rather than with a NullPointerException on
        // the next line.
        assertTrue("no row " + position, holder != null);
        return holder.itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
