package com.callatra.scala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubserver.StubServers;

/**
 * Starts the stub gateway once per test JVM and aims the app's fixed gateway address at it
 * through the JVM's proxy setting.
 */
public abstract class AppTestBase {

    protected static StubServers servers;

    @BeforeClass
    public static void startServers() {
        if (servers == null) {
            servers = StubServers.start(0, 8029);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(servers.gatewayPort()));
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        looper.idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            looper.poll(100);
            looper.idle();
        }
    }

    /** Makes the loads, waits until the gateway has answered each of their requests, then runs the answers. */
    protected static <T> T answered(Callable<T> loads) throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        T made = loads.call();
        for (Thread each : Thread.getAllStackTraces().keySet()) {
            // HttpClient's request threads carry the default names
            if (!before.contains(each) && each.getName().startsWith("Thread-")) {
                each.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return made;
    }

    /** The pull-to-refresh gesture's end: the spinner shows and the layout calls its listener. */
    protected static void pull(Activity a, int id) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) a.findViewById(id);
        layout.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Calls the stub gateway directly: a GET, or a POST of body as JSON; the token header when given. */
    protected static JSONObject gateway(String path, String token, Map<String, Object> body) {
        try {
            URL url = new URL("http://127.0.0.1:" + servers.gatewayPort() + "/gateway" + path);
            HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            if (token != null) {
                c.setRequestProperty("token", token);
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return JSON.parseObject(s.useDelimiter("\\A").next());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A phone number no test has used yet (most likely). */
    protected static String newPhone() {
        return "136" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** The app's prefs file that holds the logged-in customer. */
    protected static SharedPreferences customer() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("customer", Context.MODE_PRIVATE);
    }

    /**
     * Registers the phone at the stub gateway (or logs in with its password if it is registered),
     * keeps the session as LoginActivity does and returns the token.
     */
    protected static String login(String phone) {
        Map<String, Object> body = new HashMap<>();
        body.put("phone", phone);
        gateway("/sms-service/checkCodeAction/sendCheckCode", null, body);
        body.put("password", "abc123");
        body.put("checkCode", servers.store().lastCheckCode(phone));
        JSONObject answer = gateway("/customer-auth-service/loginAction/register", null, body);
        if (answer.getJSONObject("data") == null) {
            body.put("loginType", 1);
            answer = gateway("/customer-auth-service/loginAction/login", null, body);
        }
        JSONObject data = answer.getJSONObject("data");
        if (data == null) {
            throw new AssertionError("no login for " + phone + ": " + answer.getString("msg"));
        }
        customer().edit().putString("phone", phone)
                .putString("realName", data.getJSONObject("customer").getString("realName"))
                .putString("token", data.getString("token")).commit();
        return data.getString("token");
    }
}
