/*
 * Stand-in for the app's backend: starts the stub gateway (HTTP, JSON, under /gateway) and the stub
 * push server on one in-memory Store. Neither is the real backend.
 * Run: java stubserver.StubServers [gatewayPort (8100)] [pushPort (8029)]
 * The app reaches the gateway through the JVM's http.proxyHost=127.0.0.1 / http.proxyPort=<gatewayPort>.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StubServers {

    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final PushServer push;

    private StubServers(Store store, HttpServer http, ExecutorService pool, PushServer push) {
        this.store = store;
        this.http = http;
        this.pool = pool;
        this.push = push;
    }

    public static void main(String[] args) {
        StubServers s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8100,
                args.length > 1 ? Integer.parseInt(args[1]) : 8029);
        System.out.println("Stub gateway listening on http://127.0.0.1:" + s.gatewayPort() + "/gateway"
                + " (point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.gatewayPort() + ")");
        System.out.println("Stub push server listening on 127.0.0.1:" + s.push.port());
        System.out.println("SMS codes are printed here instead of being sent.");
    }

    /** Starts both servers; gatewayPort 0 takes any free port, pushPort 8029 is the one the app uses. */
    public static StubServers start(int gatewayPort, int pushPort) {
        Store store = new Store();
        PushServer push;
        try {
            push = new PushServer(store, pushPort);
        } catch (IOException e) {
            throw new UncheckedIOException("stub push server could not listen on 127.0.0.1:" + pushPort, e);
        }
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-gateway");
                t.setDaemon(true);
                return t;
            }
        });
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), gatewayPort), 50);
            http.createContext("/gateway", new Gateway(store));
            http.setExecutor(pool);
            http.start();
            store.setPush(push);
            return new StubServers(store, http, pool, push);
        } catch (IOException e) {
            push.stop();
            pool.shutdownNow();
            throw new UncheckedIOException("stub gateway could not listen on 127.0.0.1:" + gatewayPort, e);
        }
    }

    public int gatewayPort() {
        return http.getAddress().getPort();
    }

    /** The in-memory store, for a test's own calls (order status, SMS codes, messages, version). */
    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        push.stop();
    }
}
