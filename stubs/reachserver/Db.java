// Replacement of the learning server, its gateway and LRS, for local runs and tests (not the real service).
package reachserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
 * The data: seed.json, changed in memory by the requests. Each user's state of an item lives in
 * the user's "progress", keyed by the item's id in lower case.
 */
final class Db extends Service {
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

    private Db(JsonObject root) {
        this.root = root;
        users = array(root, "users");
        items = array(root, "items");
        approvals = array(root, "approvals");
        activities = array(root, "externalLearning");
        dossier = array(root, "dossier");
        parley = child(root, "parley");
    }

    /** Loads the seed, resolves its relative dates and fills in the defaults it leaves out. */
    static Db load() {
        byte[] seed = resource("seed.json");
        if (seed == null) throw new IllegalStateException("reachserver/seed.json is not on the class path");
        Db db = new Db(resolveDates(JsonParser.parseString(new String(seed, StandardCharsets.UTF_8))).getAsJsonObject());
        int order = 1;
        for (JsonElement e : db.items) {
            JsonObject item = e.getAsJsonObject();
            defaults(item, "ContentVersion", 1, "Enrolment", "NotRequired", "ModifiedOn", str(item, "CreatedOn"),
                    "PriorityOrder", order++, "ThumbnailUrl", null, "Platforms", obj("PhoneApp", "visible", "TabletApp", "visible"));
            if (item.has("_file")) {
                byte[] b = resource("content/" + str(item, "_file"));
                item.addProperty("FileSize", b.length);
                item.addProperty("SHA1Hash", sha1(b));
            }
        }
        for (JsonElement e : db.activities) {
            JsonObject a = e.getAsJsonObject();
            JsonObject by = userRef(db.user(str(a, "_user")));
            defaults(a, "createdBy", by, "modifiedBy", by);
        }
        for (JsonElement e : db.approvals) {
            JsonObject a = e.getAsJsonObject();
            JsonObject u = db.user(str(a.getAsJsonObject("_target"), "user"));
            defaults(a, "user_display_name", displayName(u), "user_name", str(u, "username"), "location", "",
                    "sessionStart", str(a, "date"), "sessionEnd", str(a, "date"));
        }
        for (JsonElement e : db.dossier) {
            JsonObject f = e.getAsJsonObject();
            f.addProperty("contentSize", resource("content/" + str(f, "_file")).length);
        }
        return db;
    }

    private static void defaults(JsonObject o, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            if (!o.has((String) keyValues[i])) o.add((String) keyValues[i], json(keyValues[i + 1]));
        }
    }

    /** Replaces "now", "now-3d", "now+7d+2h" and the like by a UTC date. */
    private static JsonElement resolveDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(resolveDates(en.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolveDates(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE_DATE.matcher(e.getAsString());
            if (m.matches()) {
                long t = System.currentTimeMillis();
                for (Matcher step = DATE_STEP.matcher(m.group(1)); step.find(); ) {
                    t += Long.parseLong(step.group(1)) * ("d".equals(step.group(2)) ? 86400000L : "h".equals(step.group(2)) ? 3600000L : 60000L);
                }
                return json(iso(new Date(t)));
            }
        }
        return e;
    }

    // ---- users ----

    /** A user by user name, email address or user id (any case), or null. */
    JsonObject user(String key) {
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            for (String k : new String[] {"username", "email", "userId"}) {
                if (key != null && key.equalsIgnoreCase(str(u, k))) return u;
            }
        }
        return null;
    }

    static String displayName(JsonObject u) {
        return str(u, "firstName") + " " + str(u, "surname");
    }

    static JsonObject userRef(JsonObject u) {
        return obj("userId", str(u, "userId"), "displayName", null, "name", displayName(u), "deleted", false);
    }

    /** The LRS Authorization value: the user id (the app takes its first 36 characters as the student id) and a check. */
    static String token(JsonObject u) {
        return str(u, "userId") + "." + sha1((str(u, "userId") + "|lrs").getBytes(StandardCharsets.UTF_8)).substring(0, 24);
    }

    JsonObject userByToken(String token) {
        for (JsonElement e : users) {
            if (token(e.getAsJsonObject()).equals(token)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The xAPI agent of a user; its account name is the user id. */
    static JsonObject agent(JsonObject u) {
        return obj("objectType", "Agent", "name", displayName(u), "account", obj("homePage", "https://localhost/", "name", str(u, "userId")));
    }

    /** The user an xAPI agent (an object or its JSON text) stands for, or null. */
    JsonObject userOfAgent(JsonElement agent) {
        try {
            JsonObject a = agent.isJsonObject() ? agent.getAsJsonObject() : JsonParser.parseString(agent.getAsString()).getAsJsonObject();
            return a.has("account") ? user(str(a.getAsJsonObject("account"), "name")) : user(String.valueOf(str(a, "mbox")).replace("mailto:", ""));
        } catch (Exception e) {
            return null;
        }
    }

    // ---- catalogue ----

    JsonObject item(String id) {
        for (JsonElement e : items) {
            if (str(e.getAsJsonObject(), "Id").equalsIgnoreCase(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The user's own state of an item, with the item's defaults. */
    JsonObject progress(JsonObject user, String itemId) {
        JsonObject p = child(child(user, "progress"), itemId.toLowerCase());
        JsonObject item = item(itemId);
        defaults(p, "Completion", "NotAttempted", "Enrolment", item == null ? "NotRequired" : str(item, "Enrolment"));
        return p;
    }

    static boolean isDone(String completion) {
        return "Completed".equals(completion) || "Passed".equals(completion);
    }

    /** Sets a user's completion of an item, with its dates, the points it earns and the roll-up into curricula. */
    void setCompletion(JsonObject user, JsonObject item, String completion, Float score, String statementId) {
        JsonObject p = progress(user, str(item, "Id"));
        boolean wasDone = isDone(str(p, "Completion"));
        p.addProperty("Completion", completion);
        if (score != null) p.addProperty("Score", score);
        defaults(p, "StartedOn", now());
        if (!isDone(completion)) p.remove("CompletedOn");
        if (isDone(completion) && !wasDone) {
            p.addProperty("CompletedOn", now());
            JsonObject points = child(user, "score");
            points.addProperty("points", (points.has("points") ? points.get("points").getAsInt() : 0) + 10);
            array(points, "point_awards").add(obj("points", 10, "reason", "Completed " + str(item, "Name"),
                    "statementId", statementId == null ? newId() : statementId, "timestamp", day(new Date())));
        }
        for (JsonElement e : items) {
            JsonObject curriculum = e.getAsJsonObject();
            if (curriculum == item || !curriculum.has("Entries")) continue;
            boolean contains = false;
            boolean allDone = true;
            for (JsonElement en : curriculum.getAsJsonArray("Entries")) {
                JsonObject entry = en.getAsJsonObject();
                String c = str(progress(user, str(entry, "ItemId")), "Completion");
                contains |= str(entry, "ItemId").equalsIgnoreCase(str(item, "Id"));
                boolean ok = "MustPass".equals(str(entry, "CompletionMode")) ? "Passed".equals(c) : isDone(c);
                allDone &= ok || !bool(entry, "IsRequiredForCompletion");
            }
            String state = allDone ? "Completed" : "Attempted";
            if (contains && !state.equals(str(progress(user, str(curriculum, "Id")), "Completion"))) {
                setCompletion(user, curriculum, state, null, statementId);
            }
        }
    }

    /** The ids of a curriculum's entries whose prerequisites the user has not met yet. */
    JsonArray lockedEntries(JsonObject user, JsonObject curriculum) {
        JsonArray locked = new JsonArray();
        for (JsonElement en : curriculum.getAsJsonArray("Entries")) {
            JsonObject entry = en.getAsJsonObject();
            int met = 0;
            for (JsonElement pre : array(entry, "PrerequisiteIDs")) {
                if (isDone(str(progress(user, pre.getAsString()), "Completion"))) met++;
            }
            if (met < entry.get("RequiredPrereqCount").getAsInt()) locked.add(str(entry, "ItemId"));
        }
        return locked;
    }

    // ---- approvals ----

    /** Adds a pending approval for the user's approver; null when the user has none. */
    JsonObject addApproval(JsonObject user, String contentType, String type, String title, JsonObject target) {
        JsonObject approver = user(str(user, "approver"));
        if (approver == null) return null;
        String id = newId();
        JsonObject a = obj("key", id, "ref", "approval-" + id.substring(0, 8), "status", "Pending", "title", title,
                "user_display_name", displayName(user), "user_name", str(user, "username"), "date", now(), "location", "",
                "content_type", contentType, "type", type, "sessionStart", now(), "sessionEnd", now(),
                "_approver", str(approver, "username"), "_target", target);
        approvals.add(a);
        return a;
    }

    /** Marks the pending approvals of a target as cancelled (the learner withdrew). */
    void cancelApprovals(JsonObject target) {
        for (JsonElement e : approvals) {
            JsonObject a = e.getAsJsonObject();
            if ("Pending".equals(str(a, "status")) && target.equals(a.get("_target"))) a.addProperty("status", "Cancelled");
        }
    }

    // ---- content ----

    /** An item's download: its file, or a zip of its course files (with ${host}, ${id} and ${name} filled in). */
    byte[] content(JsonObject item, String host) throws IOException {
        if (item.has("_file")) return resource("content/" + str(item, "_file"));
        if (!item.has("_zip")) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (JsonElement e : item.getAsJsonArray("_zip")) {
                String path = e.getAsString();
                String text = new String(resource("content/" + path), StandardCharsets.UTF_8).replace("${host}", host)
                        .replace("${id}", str(item, "Id").toUpperCase()).replace("${name}", str(item, "Name"));
                zip.putNextEntry(new ZipEntry(path.substring(path.indexOf('/') + 1)));
                zip.write(text.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static byte[] resource(String name) {
        try (InputStream in = ReachServer.class.getResourceAsStream("/reachserver/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    static String mimeType(String name) {
        String n = name.toLowerCase();
        String[][] types = {{".pdf", "application/pdf"}, {".mp3", "audio/mpeg"}, {".html", "text/html; charset=utf-8"},
                {".png", "image/png"}, {".jpg", "image/jpeg"}, {".mp4", "video/mp4"}, {".txt", "text/plain; charset=utf-8"}, {".rss", "application/rss+xml"}, {".zip", "application/zip"}};
        for (String[] t : types) {
            if (n.endsWith(t[0])) return t[1];
        }
        return "application/octet-stream";
    }

    static String sha1(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
