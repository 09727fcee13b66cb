/*
 * Drives the mine tab of MainActivity, its order rows and OrderDetailActivity against the stub
 * gateway and store. order() places an order through the gateway as the app would and then forces
 * its status in the store, so a test can set up orders of any status without paying; mineTab opens
 * MainActivity straight on the tab through its "fragment" extra, and rows waits until the list
 * adapter reaches an expected count. Orders appear newest first in pages of ten. Activities
 * started for a result are checked from the recorded intent and handed a result back with
 * receiveResult, and scroll and refresh listeners without getters are fetched by reflection.
 */
package com.callatra.scala.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.AppTestBase;
import com.callatra.scala.R;
import com.callatra.scala.activity.MainActivity;
import com.callatra.scala.activity.consume.QrCodeActivity;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.activity.order.OrderDetailActivity;
import com.callatra.scala.activity.pay.PayActivity;
import com.callatra.scala.activity.setting.SettingActivity;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.enums.ResultCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The mine tab as MainActivity shows it: login prompt, orders by status, paging, delete, the row
 * actions, and the order detail, against the stub gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class MineOrdersTest extends AppTestBase {

    /** Orders count x benefit as the app does, then puts the order into status; returns orderNo and id. */
    static JSONObject order(String token, long benefitId, int count, int status) throws Exception {
        Map<String, Object> body = new HashMap<>();
        // Both fields are JSON array strings with one element: benefitId 121 and count 2 give
        // "[121]" and "[2]".
        body.put("benefitIds", "[" + benefitId + "]");
        body.put("benefitCounts", "[" + count + "]");
        JSONObject data = gateway("/order-service/orderAction/insert", token, body).getJSONObject("data");
        // Status 0 keeps the order as the insert left it; any other value is forced in the store.
        if (status != 0) {
            servers.store().setOrderStatus(data.getString("orderNo"), status);
        }
        // Only the data part of the gateway's answer is returned; callers read orderNo or id from
        // it.
        return data;
    }

    static MainActivity mineTab() {
        // The "fragment" extra opens the mine tab directly, without the tab click the message
        // tests use.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragment", "mine");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static ListView rows(MainActivity main, final int count) throws Exception {
        final ListView list = (ListView) main.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String shownButtons(View row) {
        StringBuilder shown = new StringBuilder();
        // ids and names are parallel arrays, and their order fixes the order of the words in the
        // result.
        int[] ids = {R.id.go_to_pay, R.id.show_qr_code, R.id.navigation_to_merchant, R.id.wait_opinion};
        String[] names = {"pay", "qr", "map", "comment"};
        for (int i = 0; i < ids.length; i++) {
            if (row.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                // A space goes only between names: a row showing the code and map buttons gives
                // "qr map", one showing none gives "".
                shown.append(shown.length() == 0 ? "" : " ").append(names[i]);
            }
        }
        return shown.toString();
    }

    @Test
    public void loggedOutTheTabOffersLoginAndAfterItShowsTheOrders() throws Exception {
        MainActivity main = mineTab();
        View login = main.findViewById(R.id.button_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.order_list).getVisibility());

        login.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // The order is made for a new customer through login(...) while the login screen is only
        // recorded as started; once the result comes back, that order is the single row the tab
        // shows.
        order(login(newPhone()), 121, 1, 0);
        shadowOf(main).receiveResult(started.intent, 1, null);
        ListView list = rows(main, 1);
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.order_list).getVisibility());
        assertEquals("老广茶楼", text(row(list, 0), R.id.order_merchantName));
        // The all-orders label is red, marking it as the chosen filter.
        assertEquals(ContextCompat.getColor(main, R.color.md_red_500),
                ((TextView) main.findViewById(R.id.all_order)).getCurrentTextColor());

        main.findViewById(R.id.setting).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request codes are masked to their low 16 bits, where the support library keeps the code
        // a fragment asked for, packing the fragment's index above it.
        assertEquals(OperationType.logout.getCode(), started.requestCode & 0xffff);
    }

    @Test
    public void aNotLoggedInAnswerClearsTheTokenAndShowsTheLoginButton() throws Exception {
        // This token is stored before the tab opens, so the tab's first load gets the
        // not-logged-in answer.
        RuntimeEnvironment.getApplication().getSharedPreferences("customer", Context.MODE_PRIVATE).edit()
                .putString("token", "expired").commit();
        MainActivity main = mineTab();
        final View login = main.findViewById(R.id.button_login);
        waitFor(() -> login.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.order_list).getVisibility());
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("customer", Context.MODE_PRIVATE)
                .getString("token", ""));
    }

    @Test
    public void statusTabsFilterTheListAndMarkTheChosenTab() throws Exception {
        String token = login(newPhone());
        // Three orders with statuses 0, 1 and 8, so each of the three status tabs below matches
        // exactly one.
        order(token, 121, 2, 0);
        order(token, 121, 1, 1);
        order(token, 111, 1, 8);
        MainActivity main = mineTab();
        ListView list = rows(main, 3);
        int red = ContextCompat.getColor(main, R.color.md_red_500);
        int black = ContextCompat.getColor(main, R.color.md_black_1000);
        assertEquals(red, ((TextView) main.findViewById(R.id.all_order)).getCurrentTextColor());

        int[] tabs = {R.id.line_wait_pay, R.id.line_wait_consume, R.id.line_wait_opinion};
        int[] labels = {R.id.wait_pay, R.id.wait_consume, R.id.wait_opinion};
        String[] statuses = {"待支付", "待消费", "交易完成"};
        // Each tab click filters to one row, turns its own label red and the all-orders label
        // black; the first tab, for instance, shows the status-0 order as "待支付".
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            list = rows(main, 1);
            assertEquals(statuses[i], text(row(list, 0), R.id.status));
            assertEquals(red, ((TextView) main.findViewById(labels[i])).getCurrentTextColor());
            assertEquals(black, ((TextView) main.findViewById(R.id.all_order)).getCurrentTextColor());
        }
        // Leaving the last tab turns its label back to black.
        main.findViewById(R.id.line_wait_pay).performClick();
        View row = row(rows(main, 1), 0);
        assertEquals(black, ((TextView) main.findViewById(R.id.wait_opinion)).getCurrentTextColor());
        assertEquals("老广茶楼", text(row, R.id.order_merchantName));
        // Two of benefit 121 give face value 256 and real value 196, that is 98 each, matching the
        // "98.00" fee for a single one in the pay tests.
        assertEquals("256", text(row, R.id.order_faceValue));
        assertEquals("196", text(row, R.id.order_real_value));
        assertTrue(text(row, R.id.createTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void eachStatusShowsItsOwnButtons() throws Exception {
        String token = login(newPhone());
        // One order per status; rows come newest first, so row i holds the order made with
        // statuses[8 - i], and row 8 is the status-0 order.
        int[] statuses = {0, 1, 8, 4, 5, 6, 9, 10, 11};
        for (int status : statuses) {
            order(token, 111, 1, status);
        }
        ListView list = rows(mineTab(), statuses.length);
        // Pairs of status text and shown buttons, row by row: status 11 shows "充值成功" with no
        // buttons, status 8 "交易完成" with comment, status 1 "待消费" with qr and map, status 0 "待支付"
        // with pay.
        String[] expected = {"充值成功", "", "充值中", "", "已评价", "", "退款成功", "", "退款中", "",
                "交易取消", "", "交易完成", "comment", "待消费", "qr map", "待支付", "pay"};
        for (int i = 0; i < statuses.length; i++) {
            View row = row(list, i);
            assertEquals(expected[2 * i], text(row, R.id.status));
            // The status text is the failure message, so a mismatch names its row.
            assertEquals(expected[2 * i], expected[2 * i + 1], shownButtons(row));
        }
    }

    @Test
    public void theListPagesNearItsEndAndRefreshStartsAgain() throws Exception {
        String token = login(newPhone());
        for (int i = 0; i < 12; i++) {
            order(token, 111, 1, 0);
        }
        MainActivity main = mineTab();
        ListView list = rows(main, 10);
        // scrolled so that the last rows show
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // 4 + 6 visible rows reach the 10 loaded, so the next page is asked and adds the 2
        // remaining orders.
        scroll.onScroll(list, 4, 6, 10);
        rows(main, 12);

        // Three of benefit 121 come to 294 (3 × 98), a real value no other order here has, so the
        // new order can be recognised in row 0.
        order(token, 121, 3, 0);
        // pulled down
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.mine_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // A final copy lets the lambda below use the list.
        final ListView refreshed = list;
        // back to the first page, the new order on top
        waitFor(() -> refreshed.getAdapter().getCount() == 10 && "294".equals(text(row(refreshed, 0), R.id.order_real_value)));
    }

    @Test
    public void aRefreshDropsThePageOnItsWayAndScrollingAsksForOnePageAtATime() throws Exception {
        String token = login(newPhone());
        for (int i = 0; i < 25; i++) {
            order(token, 112, 1, 0);
        }
        MainActivity main = mineTab();
        ListView list = rows(main, 10);
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // scrolled near the end, then pulled down before the page's answer: only the first page shows
        answered(() -> {
            scroll.onScroll(list, 4, 6, 10);
            pull(main, R.id.mine_refresh_layout);
            return null;
        });
        // The page answer that came late was dropped: 10 rows, not 20, and the spinner is off.
        assertEquals(10, list.getAdapter().getCount());
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.mine_refresh_layout)).isRefreshing());

        // two scroll events before the answer: the second page comes once
        answered(() -> {
            scroll.onScroll(list, 4, 6, 10);
            // 5 + 5 also reaches the 10 rows, so both events would ask for the second page.
            scroll.onScroll(list, 5, 5, 10);
            return null;
        });
        assertEquals(20, list.getAdapter().getCount());
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            ids.add(text(row(list, i), R.id.order_id));
        }
        // Twenty distinct order ids mean no order shows twice, so the second page was added only
        // once.
        assertEquals(20, ids.size());
    }

    @Test
    public void aDeleteRemovesItsOwnRowAfterTheListChanged() throws Exception {
        String token = login(newPhone());
        order(token, 111, 1, 0);
        // Newest first: kept is in row 0 and the first order in row 1.
        String kept = order(token, 111, 1, 0).getString("id");
        MainActivity main = mineTab();
        ListView list = rows(main, 2);

        // the older order long-pressed, then a new order comes on top with a pull-down
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String added = order(token, 111, 1, 0).getString("id");
        pull(main, R.id.mine_refresh_layout);
        // With the new order on top, the long-pressed order has moved to row 2 and row 1 now holds
        // kept.
        rows(main, 3);
        // Confirming must delete the order that was pressed, not whatever row 1 holds now: the
        // added and kept orders remain, in that order.
        dialog.findViewById(R.id.tv_sure).performClick();
        list = rows(main, 2);
        assertEquals(added, text(row(list, 0), R.id.order_id));
        assertEquals(kept, text(row(list, 1), R.id.order_id));
    }

    @Test
    public void aLongPressDeletesTheOrderOnlyAfterConfirming() throws Exception {
        String token = login(newPhone());
        // kept has status 8; deleted is the newer status-0 order in row 0.
        String kept = order(token, 111, 1, 8).getString("orderNo");
        String deleted = order(token, 111, 1, 0).getString("orderNo");
        MainActivity main = mineTab();
        ListView list = rows(main, 2);

        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_cancel).performClick();
        // Cancel closes the dialog and leaves both rows.
        assertFalse(dialog.isShowing());
        assertEquals(2, list.getAdapter().getCount());

        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        list = rows(main, 1);
        // The store reports -1 for the deleted order, while the other keeps status 8.
        assertEquals(Integer.valueOf(-1), servers.store().orderStatus(deleted));
        assertEquals(Integer.valueOf(8), servers.store().orderStatus(kept));
    }

    @Test
    public void rowButtonsPayShowTheCodeOfferMapsAndComment() throws Exception {
        String token = login(newPhone());
        // Made oldest first, so toPay ends in row 2, toConsume in row 1 and the status-8 order in
        // row 0.
        String toPay = order(token, 121, 1, 0).getString("orderNo");
        String toConsume = order(token, 111, 2, 1).getString("orderNo");
        order(token, 111, 1, 8);
        MainActivity main = mineTab();
        ListView list = rows(main, 3);

        row(list, 2).findViewById(R.id.go_to_pay).performClick();
        ShadowActivity.IntentForResult pay = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PayActivity.class.getName(), pay.intent.getComponent().getClassName());
        // The pay screen is started for a result with the business request code.
        assertEquals(OperationType.bizHaveResultCode.getCode(), pay.requestCode & 0xffff);
        assertEquals(toPay, pay.intent.getStringExtra("orderNo"));
        // One of benefit 121 costs 98, passed as the fee "98.00" with two decimals.
        assertEquals("98.00", pay.intent.getStringExtra("fee"));
        assertEquals("老广茶楼", pay.intent.getStringExtra("merchantName"));

        View consumeRow = row(list, 1);
        consumeRow.findViewById(R.id.show_qr_code).performClick();
        Intent qr = shadowOf(main).getNextStartedActivity();
        assertEquals(QrCodeActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals(toConsume, qr.getStringExtra("orderNo"));
        // The row passes the consume code the store holds for this order.
        assertEquals(servers.store().consumeCode(toConsume), qr.getStringExtra("consumeCode"));
        // Two of benefit 111 give the fee "70.00".
        assertEquals("70.00", qr.getStringExtra("fee"));

        consumeRow.findViewById(R.id.navigation_to_merchant).performClick();
        waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        String[] maps = {"高德地图", "百度地图", "腾讯地图"};
        assertEquals(maps.length, menu.getMenu().size());
        for (int i = 0; i < maps.length; i++) {
            assertEquals(maps[i], menu.getMenu().getItem(i).getTitle().toString());
            // Each item is clicked through the shadow's listener; no map app is installed under
            // Robolectric, so each click toasts its name followed by "未安装".
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            assertEquals(maps[i] + "未安装", ShadowToast.getTextOfLatestToast());
        }

        row(list, 0).findViewById(R.id.wait_opinion).performClick();
        // The comment button only toasts.
        assertEquals("暂不开放评论功能", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the first row's detail as the list does, and waits until it has loaded. */
    private static OrderDetailActivity detailOfFirstRow(MainActivity main, ShadowActivity.IntentForResult[] started)
            throws Exception {
        // Waits for exactly one row, so callers must leave a single order.
        ListView list = rows(main, 1);
        list.performItemClick(row(list, 0), 0, 0);
        // started is filled as an out-parameter so the caller can later hand a result back against
        // the same intent.
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OperationType.bizHaveResultCode.getCode(), started[0].requestCode & 0xffff);
        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, started[0].intent).setup().get();
        // The order number appears only once the detail has loaded, so an empty field means it is
        // still waiting.
        waitFor(() -> text(detail.getWindow().getDecorView(), R.id.order_detail_orderNo).length() > 0);
        return detail;
    }

    @Test
    public void detailShowsTheOrderAndARefundRefreshesTheList() throws Exception {
        String orderNo = order(login(newPhone()), 121, 2, 1).getString("orderNo");
        MainActivity main = mineTab();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        final OrderDetailActivity detail = detailOfFirstRow(main, started);
        View screen = detail.getWindow().getDecorView();
        assertEquals(orderNo, text(screen, R.id.order_detail_orderNo));
        assertTrue(text(screen, R.id.order_detail_createTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("老广茶楼", text(screen, R.id.order_detail_merchantName));
        assertEquals("广州市天河区中山大道西102号", text(screen, R.id.order_detail_address));
        // 196 is the real value of two of benefit 121, as the order row shows too.
        assertEquals("196", text(screen, R.id.order_detail_realValue));
        assertEquals("60", text(screen, R.id.order_detail_cunDown));
        ListView items = (ListView) detail.findViewById(R.id.list_view);
        View item = row(items, 0);
        assertEquals("早茶双人套餐", text(item, R.id.label_benefit_name));
        assertEquals("2", text(item, R.id.buy_count));
        assertEquals("196", text(item, R.id.benefit_real_total_value));
        // For this status-1 order only the refund row shows; the pay and order-again rows stay
        // hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.line_refund).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.line_button_goto_pay).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.line_another).getVisibility());

        detail.findViewById(R.id.refund).performClick();
        waitFor(() -> "退款成功".equals(ShadowToast.getTextOfLatestToast()));
        // A refund sets a success result, which the test then hands to the tab as the framework
        // would on return.
        assertEquals(ResultCode.RESULT_SUCCESS.getCode(), shadowOf(detail).getResultCode());
        shadowOf(main).receiveResult(started[0].intent, shadowOf(detail).getResultCode(), null);
        final ListView list = (ListView) main.findViewById(R.id.list_view);
        // The reloaded list shows the same order with its status now "退款成功".
        waitFor(() -> list.getAdapter().getCount() == 1 && "退款成功".equals(text(row(list, 0), R.id.status)));
    }

    @Test
    public void detailPaysCallsTheMerchantAndOrdersAgain() throws Exception {
        String token = login(newPhone());
        String orderNo = order(token, 121, 1, 0).getString("orderNo");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        OrderDetailActivity detail = detailOfFirstRow(mineTab(), started);
        // An unpaid status-0 order shows no refund.
        assertEquals(View.GONE, detail.findViewById(R.id.line_refund).getVisibility());
        detail.findViewById(R.id.go_to_pay).performClick();
        Intent pay = shadowOf(detail).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(orderNo, pay.getStringExtra("orderNo"));
        assertEquals("98.00", pay.getStringExtra("fee"));
        assertEquals("老广茶楼", pay.getStringExtra("merchantName"));

        detail.findViewById(R.id.contract_merchant).performClick();
        // Calling first asks for CALL_PHONE; the test grants it and delivers the permission result
        // itself, after which the call intent is started.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:020-38880008", call.getDataString());

        // a completed order offers "again": a new order of the same benefit, then the pay screen
        servers.store().setOrderStatus(orderNo, 8);
        // A fresh detail for the same order id picks up status 8 from the store.
        Intent intent = new Intent(detail, OrderDetailActivity.class).putExtra("orderId", started[0].intent.getStringExtra("orderId"));
        final OrderDetailActivity done = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        waitFor(() -> done.findViewById(R.id.line_another).getVisibility() == View.VISIBLE);
        done.findViewById(R.id.another).performClick();
        // peek leaves the intent in place, so the wait can poll and the line after it still takes
        // it.
        waitFor(() -> {
            Intent next = shadowOf(done).peekNextStartedActivity();
            return next != null && PayActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Intent again = shadowOf(done).getNextStartedActivity();
        String newOrderNo = again.getStringExtra("orderNo");
        // A different order number with status 0 means "another" placed a new, unpaid order, whose
        // fee matches one of benefit 121.
        assertNotEquals(orderNo, newOrderNo);
        assertEquals(Integer.valueOf(0), servers.store().orderStatus(newOrderNo));
        assertEquals("98.00", again.getStringExtra("fee"));
    }
}
