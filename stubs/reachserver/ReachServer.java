// Replacement of the learning server, its gateway and LRS, for local runs and tests (not the real service).
package reachserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One https server on localhost for the three services the app talks to, routed by path:
 * the learning server (/api/v3, /api/v4), its gateway (/parley, /bump, /dossier, /approvals)
 * and the LRS (/statements, /agent/states, /activities/..., /agents/profile, /awards).
 * All data comes from seed.json and lives in memory; reset() reloads it.
 *
 * Users (password Passw0rd! for all):            userId
 *   learner     Active, approver is "approver"    10000000-0000-4000-8000-000000000001
 *   approver    Active, approves the others       10000000-0000-4000-8000-000000000002
 *   colleague   Active, has pending approvals     10000000-0000-4000-8000-000000000003
 *   inactive    Inactive (signed out on resume)   ...0004
 *   newstarter  not activated (login 401)         ...0005
 *   locked      locked (login 401, reset error)   ...0006
 *   noemail     no email address                  ...0007
 *   ssouser     SSO account (reset: InSSOMode)    ...0008
 * Catalogue items a0000000-0000-4000-8000-0000000000NN: 01 scorm, 02 tincan, 03 pdf file,
 * 04 mp3 file, 05 link, 06 curriculum, 07 event (sessions b...01 open, b...02 full,
 * b...03 past its cancellation deadline), 08 task needing approval, 09 manual task,
 * 10 file needing approval to enrol, 11 link needing enrolment, 12 not targeted.
 * Categories c...01-03, activity types d...01-04, external learning e...01-04,
 * approvals f...01-05 (refs approval-1..5).
 */
public final class ReachServer
{
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String REACH_HOST = "localhost";

    static Db db;
    private static HttpsServer server;
    private static int port = 443;

    private ReachServer()
    {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start()
    {
        if (server != null)
        {
            return;
        }
        if (db == null)
        {
            db = Db.load();
        }
        try
        {
            port = Integer.parseInt(System.getProperty("reachserver.port", "443"));
            String path = System.getProperty("server.keystore", "target/localhost.p12");
            char[] password = System.getProperty("server.keystore.password", "changeit").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path))
            {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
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
            s.start();
            server = s;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Replacement server could not start on port " + port + ": " + e, e);
        }
    }

    /** Reloads all data from the seed, so each test starts from the same state. */
    public static synchronized void reset()
    {
        db = Db.load();
    }

    /** Changes a user's status ("Active", "Inactive"), as an administrator would. */
    public static synchronized void setUserStatus(String username, String status)
    {
        db.user(username).addProperty("status", status);
    }

    public static String baseUrl()
    {
        return port == 443 ? "https://localhost" : "https://localhost:" + port;
    }

    public static void main(String[] args) throws Exception
    {
        start();
        System.out.println("Replacement server on " + baseUrl());
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex)
    {
        Req r = new Req(ex);
        try
        {
            synchronized (ReachServer.class)
            {
                String p = r.path;
                if (p.startsWith("/api/"))
                {
                    ReachApi.handle(r);
                }
                else if (p.startsWith("/parley/") || p.startsWith("/bump/") || p.startsWith("/dossier/") || p.startsWith("/approvals/"))
                {
                    Gateway.handle(r);
                }
                else if (p.startsWith("/pages/"))
                {
                    byte[] b = Db.resource("content/pages/" + r.seg(2));
                    if (b == null) r.notFound(); else r.sendBytes(200, Db.mimeType(r.seg(2)), b);
                }
                else
                {
                    Lrs.handle(r);
                }
                if (!r.sent)
                {
                    r.notFound();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (!r.sent)
            {
                r.send(500, error("ServerError", String.valueOf(e)));
            }
        }
        finally
        {
            if (Boolean.getBoolean("reachserver.log"))
            {
                System.err.println("reachserver: " + r.method + " " + ex.getRequestURI() + " -> " + r.code);
            }
            ex.close();
        }
    }

    // ---- JSON and date helpers shared by the services ----

    static JsonObject error(String code, String message)
    {
        JsonObject o = new JsonObject();
        o.addProperty("Message", message);
        o.addProperty("ErrorCode", code);
        return o;
    }

    static JsonObject obj(Object... keyValues)
    {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2)
        {
            o.add((String) keyValues[i], json(keyValues[i + 1]));
        }
        return o;
    }

    static JsonElement json(Object v)
    {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    /** The string value of a key, or null when missing or JSON null. */
    static String str(JsonObject o, String key)
    {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject child(JsonObject o, String key)
    {
        if (!o.has(key) || !o.get(key).isJsonObject())
        {
            o.add(key, new JsonObject());
        }
        return o.getAsJsonObject(key);
    }

    static JsonArray array(JsonObject o, String key)
    {
        if (!o.has(key) || !o.get(key).isJsonArray())
        {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    /** A deep copy without the seed's internal keys (those starting with "_"). */
    static JsonElement pub(JsonElement e)
    {
        if (e.isJsonObject())
        {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
            {
                if (!en.getKey().startsWith("_")) out.add(en.getKey(), pub(en.getValue()));
            }
            return out;
        }
        if (e.isJsonArray())
        {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) out.add(pub(x));
            return out;
        }
        return e;
    }

    static String newId()
    {
        return UUID.randomUUID().toString();
    }

    /** Server dates are kept as UTC "yyyy-MM-dd'T'HH:mm:ss". */
    static String iso(Date d)
    {
        return format(d, "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC"));
    }

    static String now()
    {
        return iso(new Date());
    }

    static Date parseIso(String s)
    {
        if (s == null || s.length() < 19) return null;
        try
        {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s.substring(0, 19));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** A stored date in the pattern the app reads with the device's zone (its 'Z' is literal). */
    static String local(String iso, String pattern)
    {
        Date d = parseIso(iso);
        return d == null ? null : format(d, pattern, TimeZone.getDefault());
    }

    static String format(Date d, String pattern, TimeZone zone)
    {
        SimpleDateFormat f = new SimpleDateFormat(pattern, java.util.Locale.US);
        f.setTimeZone(zone);
        return f.format(d);
    }

    /** One request and its reply. */
    static final class Req
    {
        final HttpExchange ex;
        final String method;
        final String path;
        final String[] segs;
        final Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        boolean sent;
        int code;

        Req(HttpExchange ex)
        {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            segs = path.split("/", -1);
            String q = ex.getRequestURI().getRawQuery();
            if (q != null)
            {
                for (String part : q.split("&"))
                {
                    int i = part.indexOf('=');
                    try
                    {
                        query.put(URLDecoder.decode(i < 0 ? part : part.substring(0, i), "UTF-8"),
                                i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), "UTF-8"));
                    }
                    catch (Exception e)
                    {
                        query.put(part, "");
                    }
                }
            }
        }

        /** Path segment i (segment 0 is the empty text before the first slash), or "". */
        String seg(int i)
        {
            return i < segs.length ? segs[i] : "";
        }

        int segCount()
        {
            int n = segs.length;
            return n > 0 && segs[n - 1].isEmpty() ? n - 1 : n;
        }

        boolean is(String m, String pattern)
        {
            if (!method.equals(m)) return false;
            String[] p = pattern.split("/", -1);
            if (p.length != segCount()) return false;
            for (int i = 0; i < p.length; i++)
            {
                if (!p[i].equals("*") && !p[i].equalsIgnoreCase(segs[i])) return false;
            }
            return true;
        }

        String header(String name)
        {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The host the client called, without the default port. */
        String host()
        {
            String h = header("Host");
            return h == null ? REACH_HOST : h.endsWith(":443") ? h.substring(0, h.length() - 4) : h;
        }

        byte[] body() throws java.io.IOException
        {
            if (body == null)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ex.getRequestBody().transferTo(out);
                body = out.toByteArray();
            }
            return body;
        }

        JsonElement json() throws java.io.IOException
        {
            String s = new String(body(), StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s);
        }

        JsonObject jsonObject() throws java.io.IOException
        {
            JsonElement e = json();
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        void send(int status, JsonElement reply)
        {
            sendBytes(status, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        }

        void sendBytes(int status, String type, byte[] b)
        {
            try
            {
                sent = true;
                code = status;
                if (type != null) ex.getResponseHeaders().set("Content-Type", type);
                boolean empty = b == null || b.length == 0;
                ex.sendResponseHeaders(status, empty ? -1 : b.length);
                if (!empty)
                {
                    try (OutputStream out = ex.getResponseBody())
                    {
                        out.write(b);
                    }
                }
            }
            catch (java.io.IOException e)
            {
                // the client went away
            }
        }

        void empty(int status)
        {
            sendBytes(status, null, null);
        }

        void redirect(String location)
        {
            ex.getResponseHeaders().set("Location", location);
            empty(302);
        }

        void notFound()
        {
            send(404, error("NotFound", "No such resource: " + method + " " + path));
        }
    }
}
