package net.zalrivo.gateway;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * A JDK HttpServer on loopback standing in for the ZalriVo server in one test. Routes are
 * "METHOD /path" without the query; each answers what the test set (once or always), else 200
 * with "{}". An empty long poll is held briefly, as the real one is. Every request is recorded.
 */
final class TestServer implements AutoCloseable {

    static final class Request {
        final String method;
        final String path;
        final Map<String, String> headers = new ConcurrentHashMap<>();
        final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Deque<Object[]>> once = new ConcurrentHashMap<>();
    private final Map<String, Object[]> always = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** A server the app points at, with the phone linked to it as token "access-1". */
    TestServer() throws Exception {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Prefs.get(Phone.app()).edit()
                .putString(Prefs.BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort())
                .putString(Prefs.ACCESS_TOKEN, "access-1")
                .putString(Prefs.REFRESH_TOKEN, "refresh-1")
                .commit();
    }

    /** Answers this route with this, every time. */
    TestServer on(String route, int code, String body) {
        always.put(route, new Object[]{code, body});
        return this;
    }

    /** Answers this route with this the next time only. */
    TestServer once(String route, int code, String body) {
        once.computeIfAbsent(route, k -> new ConcurrentLinkedDeque<>()).add(new Object[]{code, body});
        return this;
    }

    List<Request> got(String route) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) if (route.equals(r.method + " " + r.path)) out.add(r);
        return out;
    }

    /** The first request on this route, waiting for it while the main looper runs. */
    Request await(String route) {
        waitFor(() -> !got(route).isEmpty(), 30_000);
        return got(route).get(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String route = exchange.getRequestMethod() + " " + path;
            Request request = new Request(exchange.getRequestMethod(), path,
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
            requests.add(request);
            Deque<Object[]> queued = once.get(route);
            Object[] answer = queued == null ? null : queued.poll();
            if (answer == null) answer = always.get(route);
            if (answer == null) {
                if (path.endsWith("/messages/pending")) Thread.sleep(300);
                answer = new Object[]{200, "{}"};
            }
            byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    @Override
    public void close() {
        GatewayForegroundService.running = false;
        server.stop(0);
    }

    /** Waits for a condition while the main looper runs its due tasks. */
    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clears the state the app keeps in statics, which outlives one test's application. */
    static void reset() throws Exception {
        GatewayForegroundService.running = false;
        // A sender thread left by an earlier test must not reopen the message log on its context.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("zalrivo-sender")) {
                thread.interrupt();
                thread.join(10_000);
            }
        }
        GatewayForegroundService.paused = "";
        set(MessageLog.class, "instance", null);
        set(IncomingUpload.class, "failStreak", 0);
        set(IncomingUpload.class, "pausedUntil", 0L);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
