package com.rensalia.sidhumoosewaladollar;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's remote host for a test: an in-JVM HTTP server on a free loopback port. The JVM's proxy
 * setting points the app's http://localhost:8089/ urls at it, so the app's own entries reach it.
 */
final class TestHost implements AutoCloseable {

    private final HttpServer server;
    /**
     * Captured at construction so close can put back whatever selector was in force before.
     */
    private final ProxySelector previous = ProxySelector.getDefault();
    private final java.util.Map<String, java.util.concurrent.atomic.AtomicInteger> requests = new java.util.concurrent.ConcurrentHashMap<>();

    TestHost() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        // Every URI, https or any host included, is sent to this one server; connection failures
        // are ignored.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** Serves body at path; with a gate, the answer waits until the gate opens. */
    TestHost serve(String path, final String contentType, final byte[] body, final CountDownLatch gate) {
        // A path can be served once per host, since createContext throws for a path already in
        // use.
        requests.put(path, new java.util.concurrent.atomic.AtomicInteger());
        server.createContext(path, exchange -> {
            requests.get(path).incrementAndGet();
            try {
                if (gate != null) {
                    // Waits at most 10 s, then answers anyway; an interrupt keeps its flag and the
                    // answer is still sent.
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length is sent up front; an empty body gives 0, which HttpServer takes as a
            // chunked reply.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    TestHost serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8), null);
    }

    int requests(String path) {
        // Only for a served path; one never served has no counter and throws NullPointerException.
        return requests.get(path).get();
    }

    static String feed(String... episodes) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
        for (String episode : episodes) {
            xml.append("<item><title>").append(episode).append("</title><description>About ").append(episode)
                    .append("</description><enclosure url=\"http://localhost:8089/episodes/").append(episode)
                    .append(".wav\" type=\"audio/wav\"/></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    /**
     * Each test is a new process for the app: the local broadcast manager that an earlier test's
     * services and receivers registered with goes, and so do the registered cache maps, as they
     * would with their process.
     */
    static void newProcess() {
        try {
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static instance makes the next getInstance build a new manager.
            instance.set(null, null);
            java.lang.reflect.Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() {
        // The selector is restored before the server stops; stop(0) does not wait for exchanges in
        // progress.
        ProxySelector.setDefault(previous);
        server.stop(0);
    }
}
