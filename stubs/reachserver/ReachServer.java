// Replacement of the learning server, its gateway and LRS, for local runs and tests (not the real service).
package reachserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One https server on localhost for the three services the app talks to, routed by path: the
 * learning server (/api/v3, /api/v4: ReachApi), its gateway (/parley, /bump, /dossier,
 * /approvals: Gateway) and the LRS (/statements, /agent/states, /activities/..., /agents/profile,
 * /awards: Lrs). Its data comes from seed.json and lives in memory (Db); reset() reloads it.
 * Users (all with password Passw0rd!): learner, approver, colleague, inactive, newstarter (not
 * activated), locked, noemail, ssouser; seed.json lists their ids and the catalogue.
 */
public final class ReachServer extends Service {
    private static final String RESET = "reachserver.reset";
    private static final String STATUS = "reachserver.setUserStatus";
    static Db db;
    private static HttpsServer server;
    private static int port = 443;

    private ReachServer() {
    }

    /**
     * Starts the server on localhost once per JVM (port: reachserver.port, default 443); later calls do nothing.
     * The running server's reset and setUserStatus are shared through the system properties, so
     * copies of this class in other class loaders (e.g. Robolectric sandboxes) reach the same data.
     */
    public static synchronized void start() {
        if (server != null || System.getProperties().get(RESET) != null) return;
        if (db == null) db = Db.load();
        try {
            port = Integer.getInteger("reachserver.port", 443);
            char[] password = System.getProperty("server.keystore.password", "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/localhost.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", ReachServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "reachserver");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(s::start); // a daemon starter makes the server's own threads daemons
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            System.getProperties().put(RESET, (Runnable) () -> {
                synchronized (ReachServer.class) {
                    db = Db.load();
                }
            });
            System.getProperties().put(STATUS, (BiConsumer<String, String>) (user, status) -> {
                synchronized (ReachServer.class) {
                    db.user(user).addProperty("status", status);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("Replacement server could not start on port " + port + ": " + e, e);
        }
    }

    /** Reloads all data from the seed, so each test starts from the same state. */
    public static void reset() {
        Object shared = System.getProperties().get(RESET);
        if (shared != null) ((Runnable) shared).run();
        else db = Db.load();
    }

    /** Changes a user's status ("Active", "Inactive"), as an administrator would. */
    @SuppressWarnings("unchecked")
    public static void setUserStatus(String username, String status) {
        start();
        ((BiConsumer<String, String>) System.getProperties().get(STATUS)).accept(username, status);
    }

    public static String baseUrl() {
        return port == 443 ? "https://localhost" : "https://localhost:" + port;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Replacement server on " + baseUrl());
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) {
        Req r = new Req(ex);
        try {
            synchronized (ReachServer.class) {
                String p = r.path;
                if (p.startsWith("/api/")) ReachApi.handle(r);
                else if (p.matches("/(parley|bump|dossier|approvals)/.*")) Gateway.handle(r);
                else if (r.is("GET", "/pages/*") || r.is("GET", "/feeds/*")) {
                    byte[] b = Db.resource("content/" + r.seg(1) + "/" + r.seg(2));
                    if (b != null) r.bytes(200, Db.mimeType(r.seg(2)), b);
                } else Lrs.handle(r);
                if (!r.sent) r.send(404, error("NotFound", "No such resource: " + r.method + " " + p));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!r.sent) r.send(500, error("ServerError", String.valueOf(e)));
        } finally {
            if (Boolean.getBoolean("reachserver.log")) System.err.println("reachserver: " + r.method + " " + ex.getRequestURI() + " -> " + r.code);
            ex.close();
        }
    }

    /** One request and its reply. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final String[] segs;
        final Map<String, String> query = new HashMap<>();
        byte[] body;
        boolean sent;
        int code;

        Req(HttpExchange ex) {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            segs = path.split("/", -1);
            String q = ex.getRequestURI().getRawQuery();
            for (String part : q == null ? new String[0] : q.split("&")) {
                int i = part.indexOf('=');
                query.put(decode(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : decode(part.substring(i + 1)));
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        /** Path segment i (segment 0 is the empty text before the first slash), or "". */
        String seg(int i) {
            return i < segs.length ? segs[i] : "";
        }

        /** Whether the method and path match; "*" matches any one segment, and a trailing slash is ignored. */
        boolean is(String m, String pattern) {
            String[] p = pattern.split("/", -1);
            int n = segs[segs.length - 1].isEmpty() ? segs.length - 1 : segs.length;
            if (!method.equals(m) || p.length != n) return false;
            for (int i = 0; i < n; i++) {
                if (!p[i].equals("*") && !p[i].equalsIgnoreCase(segs[i])) return false;
            }
            return true;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The host the client called, without the default port. */
        String host() {
            String h = header("Host");
            return h == null ? "localhost" : h.replaceFirst(":443$", "");
        }

        byte[] body() throws IOException {
            if (body == null) body = ex.getRequestBody().readAllBytes();
            return body;
        }

        JsonElement json() throws IOException {
            String s = new String(body(), StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s);
        }

        JsonObject jsonObject() throws IOException {
            JsonElement e = json();
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        void send(int status, JsonElement reply) {
            bytes(status, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        }

        /** Sends a reply with its Content-Length; no body when b is null. */
        void bytes(int status, String type, byte[] b) {
            sent = true;
            code = status;
            try {
                if (type != null) ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(status, b == null || b.length == 0 ? -1 : b.length);
                if (b != null && b.length > 0) {
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(b);
                    }
                }
            } catch (IOException e) {
                // the client went away
            }
        }

        void empty(int status) {
            bytes(status, null, null);
        }

        void redirect(String location) {
            ex.getResponseHeaders().set("Location", location);
            empty(302);
        }
    }
}
