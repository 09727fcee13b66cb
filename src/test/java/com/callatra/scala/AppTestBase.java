package com.callatra.scala;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowPausedLooper;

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
}
