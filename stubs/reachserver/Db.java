// Replacement of the learning server, its gateway and LRS, for local runs and tests (not the real service).
package reachserver;

import static reachserver.ReachServer.array;
import static reachserver.ReachServer.child;
import static reachserver.ReachServer.iso;
import static reachserver.ReachServer.newId;
import static reachserver.ReachServer.now;
import static reachserver.ReachServer.obj;
import static reachserver.ReachServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The data, loaded from seed.json and changed in memory by the requests. Keys starting with "_"
 * are the server's own and never sent. Per-user state sits in each user's "progress", keyed by
 * catalogue item id.
 */
final class Db
{
    private static final Pattern RELATIVE_DATE = Pattern.compile("now((?:[+-]\\d+[dhm])*)");
    private static final Pattern DATE_STEP = Pattern.compile("([+-]\\d+)([dhm])");

    final JsonObject root;
    final JsonArray users;
    final JsonArray items;
    final JsonArray approvals;
    final JsonArray activities;
    final JsonArray dossier;
    final JsonObject parley;
    final JsonArray statements = new JsonArray();
    final JsonObject agentStates = new JsonObject();
    final JsonObject documents = new JsonObject();
    final JsonArray registrations = new JsonArray();
    final Map<String, byte[]> uploads = new HashMap<>();

    private Db(JsonObject root)
    {
        this.root = root;
        users = array(root, "users");
        items = array(root, "items");
        approvals = array(root, "approvals");
        activities = array(root, "externalLearning");
        dossier = array(root, "dossier");
        parley = child(root, "parley");
    }

    static Db load()
    {
        byte[] seed = resource("seed.json");
        if (seed == null)
        {
            throw new IllegalStateException("reachserver/seed.json is not on the class path");
        }
        JsonObject root = resolveDates(JsonParser.parseString(new String(seed, StandardCharsets.UTF_8))).getAsJsonObject();
        Db db = new Db(root);
        for (JsonElement e : db.items)
        {
            JsonObject item = e.getAsJsonObject();
            if (!item.has("Platforms"))
            {
                item.add("Platforms", obj("PhoneApp", "visible", "TabletApp", "visible"));
            }
            if ("file".equals(str(item, "Type")))
            {
                byte[] b = resource("content/" + str(item, "_file"));
                item.addProperty("FileSize", b.length);
                item.addProperty("SHA1Hash", sha1(b));
            }
        }
        for (JsonElement e : db.dossier)
        {
            JsonObject f = e.getAsJsonObject();
            f.addProperty("contentSize", resource("content/" + str(f, "_file")).length);
        }
        return db;
    }

    /** Replaces "now", "now-3d", "now+7d+2h" and the like by a UTC date. */
    private static JsonElement resolveDates(JsonElement e)
    {
        if (e.isJsonObject())
        {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
            {
                en.setValue(resolveDates(en.getValue()));
            }
        }
        else if (e.isJsonArray())
        {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolveDates(a.get(i)));
        }
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
        {
            Matcher m = RELATIVE_DATE.matcher(e.getAsString());
            if (m.matches())
            {
                long t = System.currentTimeMillis();
                Matcher step = DATE_STEP.matcher(m.group(1));
                while (step.find())
                {
                    long unit = step.group(2).equals("d") ? 86400000L : step.group(2).equals("h") ? 3600000L : 60000L;
                    t += Long.parseLong(step.group(1)) * unit;
                }
                return ReachServer.json(iso(new Date(t)));
            }
        }
        return e;
    }

    // ---- users ----

    /** A user by user name, email address or user id (any case), or null. */
    JsonObject user(String key)
    {
        if (key == null) return null;
        for (JsonElement e : users)
        {
            JsonObject u = e.getAsJsonObject();
            if (key.equalsIgnoreCase(str(u, "username")) || key.equalsIgnoreCase(str(u, "email")) || key.equalsIgnoreCase(str(u, "userId")))
            {
                return u;
            }
        }
        return null;
    }

    static String displayName(JsonObject u)
    {
        return str(u, "firstName") + " " + str(u, "surname");
    }

    /** The LRS Authorization value: the user id (36 characters, the app's student id) and a check. */
    static String token(JsonObject u)
    {
        return str(u, "userId") + "." + sha1((str(u, "userId") + "|lrs").getBytes(StandardCharsets.UTF_8)).substring(0, 24);
    }

    JsonObject userByToken(String token)
    {
        for (JsonElement e : users)
        {
            if (token(e.getAsJsonObject()).equals(token)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The xAPI agent of a user; its account name is the user id. */
    static JsonObject agent(JsonObject u)
    {
        return obj("objectType", "Agent", "name", displayName(u),
                "account", obj("homePage", "https://" + ReachServer.REACH_HOST + "/", "name", str(u, "userId")));
    }

    /** The user an xAPI agent (object or JSON text) stands for, or null. */
    JsonObject userOfAgent(JsonElement agent)
    {
        try
        {
            JsonObject a = agent.isJsonObject() ? agent.getAsJsonObject() : JsonParser.parseString(agent.getAsString()).getAsJsonObject();
            if (a.has("account")) return user(str(a.getAsJsonObject("account"), "name"));
            String mbox = str(a, "mbox");
            return mbox == null ? null : user(mbox.replace("mailto:", ""));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // ---- catalogue ----

    JsonObject item(String id)
    {
        for (JsonElement e : items)
        {
            if (str(e.getAsJsonObject(), "Id").equalsIgnoreCase(id)) return e.getAsJsonObject();
        }
        return null;
    }

    boolean visibleTo(JsonObject item, JsonObject user)
    {
        if (!item.has("_users")) return true;
        for (JsonElement e : item.getAsJsonArray("_users"))
        {
            if (e.getAsString().equalsIgnoreCase(str(user, "username"))) return true;
        }
        return false;
    }

    /** The user's own state of an item; created with the item's defaults. */
    JsonObject progress(JsonObject user, String itemId)
    {
        JsonObject all = child(user, "progress");
        String key = itemId.toLowerCase();
        if (!all.has(key))
        {
            all.add(key, new JsonObject());
        }
        JsonObject p = all.getAsJsonObject(key);
        JsonObject item = item(itemId);
        if (!p.has("Completion")) p.addProperty("Completion", "NotAttempted");
        if (!p.has("Enrolment")) p.addProperty("Enrolment", item == null ? "NotRequired" : str(item, "Enrolment"));
        return p;
    }

    static boolean isDone(String completion)
    {
        return "Completed".equals(completion) || "Passed".equals(completion);
    }

    /**
     * Sets a user's completion of an item, with its dates, the points it earns and the roll-up
     * into curricula that contain it.
     */
    void setCompletion(JsonObject user, JsonObject item, String completion, Float score, String statementId)
    {
        JsonObject p = progress(user, str(item, "Id"));
        String before = str(p, "Completion");
        p.addProperty("Completion", completion);
        if (score != null) p.addProperty("Score", score);
        if (str(p, "StartedOn") == null) p.addProperty("StartedOn", now());
        if (isDone(completion) && !isDone(before))
        {
            p.addProperty("CompletedOn", now());
            JsonObject points = child(user, "score");
            points.addProperty("points", (points.has("points") ? points.get("points").getAsInt() : 0) + 10);
            array(points, "point_awards").add(obj("points", 10, "reason", "Completed " + str(item, "Name"),
                    "statementId", statementId == null ? newId() : statementId,
                    "timestamp", ReachServer.format(new Date(), "MMM d, yyyy", java.util.TimeZone.getDefault())));
        }
        for (JsonElement e : items)
        {
            JsonObject curriculum = e.getAsJsonObject();
            if (!"curriculum".equals(str(curriculum, "Type")) || curriculum == item) continue;
            boolean contains = false;
            boolean allDone = true;
            for (JsonElement en : curriculum.getAsJsonArray("Entries"))
            {
                JsonObject entry = en.getAsJsonObject();
                String entryId = str(entry, "ItemId");
                contains |= entryId.equalsIgnoreCase(str(item, "Id"));
                String c = str(progress(user, entryId), "Completion");
                boolean ok = "MustPass".equals(str(entry, "CompletionMode")) ? "Passed".equals(c) : isDone(c);
                boolean required = !entry.has("IsRequiredForCompletion") || entry.get("IsRequiredForCompletion").getAsBoolean();
                allDone &= ok || !required;
            }
            if (contains)
            {
                String state = allDone ? "Completed" : "Attempted";
                if (!state.equals(str(progress(user, str(curriculum, "Id")), "Completion")))
                {
                    setCompletion(user, curriculum, state, null, statementId);
                }
            }
        }
    }

    /** The ids of a curriculum's entries whose prerequisites the user has not met yet. */
    JsonArray lockedEntries(JsonObject user, JsonObject curriculum)
    {
        JsonArray locked = new JsonArray();
        for (JsonElement en : curriculum.getAsJsonArray("Entries"))
        {
            JsonObject entry = en.getAsJsonObject();
            int met = 0;
            for (JsonElement pre : array(entry, "PrerequisiteIDs"))
            {
                if (isDone(str(progress(user, pre.getAsString()), "Completion"))) met++;
            }
            if (met < entry.get("RequiredPrereqCount").getAsInt()) locked.add(str(entry, "ItemId"));
        }
        return locked;
    }

    // ---- approvals ----

    /** Adds a pending approval for the user's approver; returns null when the user has none. */
    JsonObject addApproval(JsonObject user, String contentType, String type, String title, JsonObject target)
    {
        JsonObject approver = user(str(user, "approver"));
        if (approver == null) return null;
        String id = newId();
        JsonObject a = obj("key", id, "ref", "approval-" + id.substring(0, 8), "status", "Pending", "title", title,
                "user_display_name", displayName(user), "user_name", str(user, "username"), "date", now(),
                "location", "", "content_type", contentType, "type", type, "sessionStart", now(), "sessionEnd", now(),
                "_approver", str(approver, "username"), "_target", target, "_comments", new JsonArray());
        approvals.add(a);
        return a;
    }

    /** Marks the pending approvals of a target as cancelled (the learner withdrew). */
    void cancelApprovals(JsonObject target)
    {
        for (JsonElement e : approvals)
        {
            JsonObject a = e.getAsJsonObject();
            if ("Pending".equals(str(a, "status")) && target.equals(a.get("_target"))) a.addProperty("status", "Cancelled");
        }
    }

    // ---- content ----

    /** The download of an item: its file, or a zip of its course folder. */
    byte[] content(JsonObject item, String host) throws java.io.IOException
    {
        if (item.has("_file")) return resource("content/" + str(item, "_file"));
        if (!item.has("_zip")) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out))
        {
            for (JsonElement e : item.getAsJsonArray("_zip"))
            {
                String path = e.getAsString();
                byte[] b = resource("content/" + path);
                if (path.endsWith(".xml") || path.endsWith(".html"))
                {
                    b = new String(b, StandardCharsets.UTF_8).replace("${host}", host)
                            .replace("${id}", str(item, "Id").toUpperCase()).replace("${name}", str(item, "Name"))
                            .getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(new ZipEntry(path.substring(path.indexOf('/') + 1)));
                zip.write(b);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static byte[] resource(String name)
    {
        try (InputStream in = ReachServer.class.getResourceAsStream("/reachserver/" + name))
        {
            return in == null ? null : in.readAllBytes();
        }
        catch (java.io.IOException e)
        {
            return null;
        }
    }

    static String mimeType(String name)
    {
        String n = name.toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    static String sha1(byte[] b)
    {
        try
        {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
