/*
 * Drives the messages tab of MainActivity, the message detail screen and push notifications
 * against the stub gateway, store and push server. customerWithMessages registers a fresh phone
 * through LoginActivityTest, adds numbered messages to the store and may drop the token;
 * messageTab opens MainActivity and taps the tab, and listOf waits until the list adapter holds an
 * expected count. The list shows messages newest first in pages of ten, so with n stored messages
 * "通知n" is in row 0. Scroll and pull-down listeners, which have no public getter, are read from
 * framework fields by reflection and called directly.
 */
package com.callatra.scala.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.callatra.scala.AppTestBase;
import com.callatra.scala.R;
import com.callatra.scala.activity.MainActivity;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.activity.msg.MsgDetailActivity;
import com.callatra.scala.push.client.PushConnection;
import com.callatra.scala.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The messages tab as MainActivity shows it, the message detail, and push notifications, against
 * the stub gateway and push server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTabTest extends AppTestBase {

    /** A registered customer with n stored messages, left logged in or not. */
    private static String customerWithMessages(int n, boolean loggedIn) throws Exception {
        String phone = newPhone();
        LoginActivityTest.register(phone, "abc123");
        for (int i = 1; i <= n; i++) {
            // Titles and contents carry the index, so a row can be matched to the order in which
            // its message was added.
            servers.store().addMessage(phone, "通知" + i, "内容" + i);
        }
        if (!loggedIn) {
            // Only the token goes, so the stored phone is kept while the tab treats the customer
            // as logged out.
            PrefsHelper.removePref(RuntimeEnvironment.getApplication(), "customer", "token");
        }
        return phone;
    }

    private static MainActivity messageTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_message).performClick();
        // Idling the main looper runs what the tab click posted before the caller looks at the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static ListView listOf(MainActivity main, final int count) throws Exception {
        final ListView list = (ListView) main.findViewById(R.id.list_view);
        // The list fills asynchronously; waiting on the exact count keeps a test from reading a
        // page that has not arrived yet.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** The posted notification that opens message id; other customers' pushes may be posted too. */
    private static Notification notificationOf(NotificationManager manager, long id) {
        for (Notification each : shadowOf(manager).getAllNotifications()) {
            // Notifications are told apart by the msgId extra of the intent each would open,
            // compared as a string with the store's numeric id.
            if (String.valueOf(id).equals(shadowOf(each.contentIntent).getSavedIntent().getStringExtra("msgId"))) {
                return each;
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void loginPromptOpensLoginThenTheListShowsUnreadMessages() throws Exception {
        String phone = customerWithMessages(2, false);
        MainActivity main = messageTab();
        View login = main.findViewById(R.id.button_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.msg_list).getVisibility());

        login.performClick();
        // The login was started for a result; the test builds that login screen from the recorded
        // intent and hands its result back as the framework would on return.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        LoginActivityTest.loginByCode(loginScreen, phone);
        // Delivering the login screen's own result code makes the tab reload, so both messages
        // then show.
        shadowOf(main).receiveResult(started.intent, shadowOf(loginScreen).getResultCode(), null);

        ListView list = listOf(main, 2);
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.msg_list).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("通知2", text(row, R.id.msg_title));
        assertEquals("内容2", text(row, R.id.msg_content));
        assertTrue(text(row, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // A message not yet opened shows its red dot.
        assertEquals(View.VISIBLE, row.findViewById(R.id.red_pot).getVisibility());
        // The login connects the push channel on a thread of its own: it is up before the next
        // test resets the connection.
        waitFor(PushConnection::isConnected);
    }

    @Test
    public void aRowOpensItsMessageDetail() throws Exception {
        String phone = customerWithMessages(1, true);
        // Added after the first message, this one is newest and lands in row 0 of the two.
        long id = servers.store().addMessage(phone, "活动通知", "本周末全场八折");
        MainActivity main = messageTab();
        ListView list = listOf(main, 2);
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        // Tapping the row hides its dot in the same view before the detail opens.
        assertEquals(View.GONE, row.findViewById(R.id.red_pot).getVisibility());

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MsgDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(String.valueOf(id), intent.getStringExtra("msgId"));
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class, intent).setup().get();
        final TextView content = (TextView) detail.findViewById(R.id.msg_detail_content);
        waitFor(() -> "本周末全场八折".equals(content.getText().toString()));
        assertEquals("系统消息", ((TextView) detail.findViewById(R.id.msg_type)).getText().toString());
        detail.findViewById(R.id.back).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void theListPagesNearItsEndAndRefreshStartsAgain() throws Exception {
        String phone = customerWithMessages(12, true);
        MainActivity main = messageTab();
        ListView list = listOf(main, 10);
        // scrolled so that the last rows show
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // First visible 4 plus 6 visible equals the 10 rows loaded, so the last row shows and the
        // next page is asked; with 12 stored the second page adds 2.
        scroll.onScroll(list, 4, 6, 10);
        listOf(main, 12);

        servers.store().addMessage(phone, "新消息", "刷新后出现");
        // pulled down
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.message_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // A pull-down goes back to the first page: 10 of the 13 messages, with the one just added
        // on top.
        list = listOf(main, 10);
        assertEquals("新消息", text(list.getAdapter().getView(0, null, list), R.id.msg_title));
    }

    @Test
    public void aPageIsAskedOnceAndARefreshDropsTheAnswersOfEarlierRequests() throws Exception {
        customerWithMessages(25, true);
        MainActivity main = messageTab();
        final ListView list = listOf(main, 10);
        final AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // two scroll events while the second page is on its way
        answered(() -> {
            scroll.onScroll(list, 4, 6, 10);
            scroll.onScroll(list, 5, 6, 10);
            return null;
        });
        assertEquals(20, list.getAdapter().getCount());
        // Row 0 holds "通知25", so row 10, the first of the second page, holds "通知15".
        assertEquals("通知15", text(list.getAdapter().getView(10, null, list), R.id.msg_title));

        // the third page asked, then pulled down before it came
        answered(() -> {
            // 14 + 6 reaches the 20 loaded rows and asks for the third page; the pull-down right
            // after must win over its answer.
            scroll.onScroll(list, 14, 6, 20);
            pull(main, R.id.message_refresh_layout);
            return null;
        });
        // The third page's late answer is dropped: the list is the first page again, "通知25" on
        // top, and the spinner has stopped.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("通知25", text(list.getAdapter().getView(0, null, list), R.id.msg_title));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.message_refresh_layout)).isRefreshing());
    }

    @Test
    public void aNotLoggedInAnswerClearsTheTokenAndShowsThePrompt() throws Exception {
        // The gateway answers this token as not logged in; that answer arrives asynchronously,
        // hence the wait on the prompt below.
        customer().edit().putString("token", "expired").commit();
        MainActivity main = messageTab();
        final View login = main.findViewById(R.id.button_login);
        waitFor(() -> login.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.msg_list).getVisibility());
        // The token is cleared to empty rather than left as "expired".
        assertEquals("", PrefsHelper.getString(main, "customer", "token"));
    }

    @Test
    public void eachPushedMessageBecomesANotificationThatOpensItsOwnDetail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String phone = newPhone();
        // The connection is built once per process with the first login's context and phone; each
        // test here has its own application, so it is built for this one and the login connects.
        PushConnection.initBootstrap(app, phone);
        // Both flags start false, so the login below does the connecting and the wait that follows
        // sees it come up.
        PushConnection.setConnected(false);
        PushConnection.setReconnecting(false);
        LoginActivityTest.register(phone, "abc123");
        waitFor(PushConnection::isConnected);

        long id = servers.store().addMessage(phone, "活动通知", "本周末全场八折");
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each pushed message gets its own notification; the second is waited for separately, and
        // the first must still be found afterwards with its own id.
        waitFor(() -> notificationOf(manager, id) != null);
        long second = servers.store().addMessage(phone, "订单通知", "订单已发货");
        waitFor(() -> notificationOf(manager, second) != null);
        assertEquals("订单通知", notificationOf(manager, second).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification notification = notificationOf(manager, id);
        assertEquals("活动通知", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification text is the message content followed by "  点此查看详情".
        assertEquals("本周末全场八折  点此查看详情", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap is played by building the detail from the intent saved in the notification's
        // content intent.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MsgDetailActivity.class.getName(), intent.getComponent().getClassName());
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class, intent).setup().get();
        final TextView content = (TextView) detail.findViewById(R.id.msg_detail_content);
        waitFor(() -> "本周末全场八折".equals(content.getText().toString()));
    }
}
