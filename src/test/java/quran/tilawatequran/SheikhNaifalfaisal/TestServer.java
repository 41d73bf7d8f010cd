/*
 * Runs a local HTTP server on a free port and makes itself the JVM-wide HTTP proxy through system
 * properties. Responses are chosen by path alone from maps that tests can change at any time. A
 * path can be held so that only the first half of its body is sent until a latch is released,
 * which lets tests watch transfers in flight. start must be called first, and stop releases every
 * hold before shutting down and clearing the proxy settings.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * A local HTTP server that the app's HTTP reaches through the standard proxy setting, so the
 * app's own URLs stay as they are. It answers by path, whatever the host.
 */
final class TestServer {
    private final HttpServer server;
    /**
     * Content types and bodies are keyed by path. Both maps are concurrent because handler threads
     * read them while the test thread updates them.
     */
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /** A path held here sends its first bytes, then waits for the latch before the rest. */
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();

    private TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so one held response does not block the
        // others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Through a proxy the request line carries an absolute URI, and getPath drops the
            // scheme and host from it.
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            // The full length is declared even when the body is held, so the client waits for the
            // rest of it.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch hold = holds.get(path);
                // A held path sends half the body first. For example, a 4096-byte body sends 2048
                // bytes and then waits.
                int first = hold != null ? body.length / 2 : body.length;
                out.write(body, 0, first);
                out.flush();
                if (hold != null) {
                    // The hold stays in the map after its latch is released, so later requests
                    // still write in two parts but no longer wait.
                    hold.await();
                    out.write(body, first, body.length - first);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        // HttpURLConnection reads these standard properties, so the app's own URLs are routed here
        // without any change.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    static TestServer start() throws IOException {
        return new TestServer();
    }

    /** The podcast feed of the app's placeholder content, and its episodes. */
    TestServer serveContent() throws IOException {
        byte[] feed;
        try (InputStream in = TestServer.class.getResourceAsStream("/podcast/feed.xml")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            feed = out.toByteArray();
        }
        serve("/podcast/feed.xml", "application/rss+xml", feed);
        serve("/podcast/episode1.mp3", "audio/mpeg", new byte[4096]);
        return serve("/podcast/episode2.mp3", "audio/mpeg", new byte[4096]);
    }

    TestServer serve(String path, String contentType, byte[] body) {
        types.put(path, contentType);
        bodies.put(path, body);
        return this;
    }

    /**
     * Replaces any earlier hold on the same path with a new unreleased latch.
     */
    CountDownLatch hold(String path) {
        CountDownLatch latch = new CountDownLatch(1);
        holds.put(path, latch);
        return latch;
    }

    void stop() {
        // Releases every latch first, so handler threads blocked in await can finish before the
        // server stops.
        for (CountDownLatch latch : holds.values()) {
            latch.countDown();
        }
        server.stop(0);
        // Clearing the proxy settings keeps later code from being routed to the closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
