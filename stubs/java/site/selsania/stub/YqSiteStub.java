// Stand-in for the site's app API (/api/app/) and its WebSocket push, for tests and the local start
// on 127.0.0.1: HTTP on the given port (default 18080), WebSocket on the next one, plus the plain
// pages (/, /post/<id>, /msg/<uid>) and the apk download. State lives in YqSite.
// Run: java -cp <test classpath> site.selsania.stub.YqSiteStub [port]; it serves until killed.
package site.selsania.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class YqSiteStub {

    private static final String API = "/api/app/";
    private static final String JSON = "application/json; charset=utf-8";

    private YqSiteStub() {}

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        YqSite site = new YqSite(port, port + 1);
        byte[] apk = apk();

        // Bind HTTP first: if that fails, no server thread keeps the JVM alive.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> serve(site, apk, ex));
        http.setExecutor(Executors.newCachedThreadPool());
        Push push = new Push(site, port + 1);
        push.start();
        push.started.await();
        http.start();
        System.out.println("YqSiteStub listening on http://127.0.0.1:" + port + "/ and ws://127.0.0.1:"
                + (port + 1) + "/ws");
    }

    private static void serve(YqSite site, byte[] apk, HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(API)) {
                YqSite.Reply r = site.api(path.substring(API.length()), params(ex),
                        ex.getRequestHeaders().getFirst("Authorization"));
                send(ex, r.status(), JSON, YqSite.json(r.body()).getBytes(UTF_8));
            } else if (path.equals("/download/yq.apk")) {
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"yq.apk\"");
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else {
                String html = site.page(path);
                String text = html != null ? html : "<!doctype html><meta charset=\"utf-8\"><h1>404</h1>";
                send(ex, html != null ? 200 : 404, "text/html; charset=utf-8", text.getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, JSON, YqSite.json(YqSite.map("ok", false, "msg", "服务器内部错误")).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** Query parameters merged with a form-encoded body (the body wins). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
        return p;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
    }

    /** A small zip (an apk is one) with a single text entry; not installable. */
    private static byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("Placeholder package served by the local stand-in site.\n".getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The push socket: /ws?ticket=T binds a connection to the ticket's user; pings get a pong. */
    private static final class Push extends WebSocketServer {
        private final YqSite site;
        private final CountDownLatch started = new CountDownLatch(1);

        Push(YqSite site, int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            this.site = site;
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String target = handshake.getResourceDescriptor();
            int q = target.indexOf('?');
            Map<String, String> query = new HashMap<>();
            if (q >= 0) parseForm(target.substring(q + 1), query);
            String path = q < 0 ? target : target.substring(0, q);
            if (!path.equals("/ws") || !site.open(conn, query.getOrDefault("ticket", ""))) {
                conn.close(4001, "ticket 无效");
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            if (text.replace(" ", "").contains("\"type\":\"ping\"")) conn.send("{\"event\":\"pong\"}");
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            site.closed(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            if (conn == null && started.getCount() > 0) {   // could not bind the port
                System.err.println("YqSiteStub: WebSocket port " + getPort() + ": " + e);
                System.exit(1);
            }
        }
    }
}
