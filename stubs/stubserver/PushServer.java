/*
 * Stand-in for the app's push server: a line protocol on 127.0.0.1 (port 8029 for the app). It is
 * not the real push server. The client's connect line {"id":1,"body":{"phone":...}} binds the
 * connection to that customer; empty lines are heartbeats. Each message the gateway stores for the
 * customer goes out as one line {"id","title","contentDigest"}.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

class PushServer {

    static final int CONNECT = 1; // ConnectType 申请建立连接

    private final Store store;
    private final ServerSocket server;
    // all writes and the phone -> socket map live on this one thread
    private final ExecutorService writer = Executors.newSingleThreadExecutor(daemon("stub-push-writer"));
    private final Map<String, Socket> bound = new HashMap<String, Socket>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    PushServer(Store store, int port) throws IOException {
        this.store = store;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        daemon("stub-push-accept").newThread(new Runnable() {
            public void run() {
                accept();
            }
        }).start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : sockets) {
            close(s);
        }
        writer.shutdownNow();
    }

    /** Pushes a stored message if its customer is connected; otherwise it waits for the connect. */
    void deliver(final Store.Msg m) {
        run(new Runnable() {
            public void run() {
                Socket s = bound.get(m.phone);
                if (s != null && write(s, m)) {
                    store.markPushed(m);
                }
            }
        });
    }

    private void bind(final String phone, final Socket s) {
        run(new Runnable() {
            public void run() {
                bound.put(phone, s); // the latest connection of a phone wins
                System.out.println("[stub push] " + phone + " connected from " + s.getRemoteSocketAddress());
                for (Store.Msg m : store.unpushed(phone)) {
                    if (!write(s, m)) {
                        return;
                    }
                    store.markPushed(m);
                }
            }
        });
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                sockets.add(s);
                daemon("stub-push-conn").newThread(new Runnable() {
                    public void run() {
                        read(s);
                    }
                }).start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Reads lines; a JSON object is also taken as complete at its closing brace, newline or not. */
    private void read(final Socket s) {
        try {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int depth = 0;
            boolean inString = false, escaped = false;
            for (int b; (b = in.read()) != -1; ) {
                if (b == '\n') {
                    handle(s, line);
                    depth = 0;
                    inString = false;
                    continue;
                }
                line.write(b);
                if (inString) {
                    if (escaped) {
                        escaped = false;
                    } else if (b == '\\') {
                        escaped = true;
                    } else if (b == '"') {
                        inString = false;
                    }
                } else if (b == '"') {
                    inString = true;
                } else if (b == '{') {
                    depth++;
                } else if (b == '}' && --depth == 0) {
                    handle(s, line);
                } else if (line.size() > 64 * 1024) {
                    line.reset();
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            close(s);
        }
    }

    private void handle(Socket s, ByteArrayOutputStream line) {
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
        line.reset();
        if (text.isEmpty()) {
            return; // heartbeat
        }
        try {
            JSONObject req = JSON.parseObject(text);
            JSONObject body = req.getJSONObject("body");
            Integer id = req.getInteger("id");
            String phone = body == null ? null : body.getString("phone");
            if ((id == null || id == CONNECT) && phone != null && !phone.isEmpty()) {
                bind(phone, s);
                return;
            }
        } catch (RuntimeException ignored) {
            // not JSON
        }
        System.out.println("[stub push] ignored line: " + text);
    }

    private boolean write(Socket s, Store.Msg m) {
        JSONObject line = new JSONObject(true);
        line.put("id", m.id);
        line.put("title", cut(m.title, 40));
        line.put("contentDigest", cut(m.content, 100)); // keeps the line well under the client's 1024 bytes
        try {
            OutputStream out = s.getOutputStream();
            out.write((line.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            close(s);
            return false;
        }
    }

    private void close(final Socket s) {
        sockets.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
        run(new Runnable() {
            public void run() {
                bound.values().removeAll(Collections.singleton(s));
            }
        });
    }

    private void run(Runnable task) {
        if (!writer.isShutdown()) {
            try {
                writer.execute(task);
            } catch (RejectedExecutionException ignored) {
                // stopped meanwhile
            }
        }
    }

    private static String cut(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
