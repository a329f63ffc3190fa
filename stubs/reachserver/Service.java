// Replacement of the learning server, its gateway and LRS, for local runs and tests (not the real service).
package reachserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/** JSON and date helpers shared by the parts of the replacement server. */
abstract class Service {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    static Db db() {
        return ReachServer.db;
    }

    /** The error body the app's ReachError reads. */
    static JsonObject error(String code, String message) {
        return obj("Message", message, "ErrorCode", code);
    }

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.add((String) keyValues[i], json(keyValues[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    /** The string value of a key, or null when missing or JSON null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    /** A body field by name, ignoring case ("Password" and "password" both match). */
    static String ci(JsonObject o, String key) {
        for (Map.Entry<String, JsonElement> e : o == null ? new JsonObject().entrySet() : o.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) return e.getValue().isJsonNull() ? null : e.getValue().getAsString();
        }
        return null;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The object under a key, added when missing. */
    static JsonObject child(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    /** The array under a key, added when missing. */
    static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    /** A deep copy without the server's own keys (those starting with "_"). */
    static JsonElement pub(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                if (!en.getKey().startsWith("_")) out.add(en.getKey(), pub(en.getValue()));
            }
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) out.add(pub(x));
            return out;
        }
        return e;
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    /** Dates are kept as UTC "yyyy-MM-dd'T'HH:mm:ss", the catalogue's form. */
    static String iso(Date d) {
        return format(d, "yyyy-MM-dd'T'HH:mm:ss", UTC);
    }

    static String now() {
        return iso(new Date());
    }

    static Date parseIso(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            f.setTimeZone(UTC);
            return f.parse(s.substring(0, 19));
        } catch (Exception e) {
            return null;
        }
    }

    /** A kept date in one of the app's UTC patterns (ending in 'Z'). */
    static String inPattern(String iso, String pattern) {
        Date d = iso == null ? null : parseIso(iso);
        return d == null ? null : format(d, pattern, UTC);
    }

    static String format(Date d, String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f.format(d);
    }

    /** A date as the LRS documents show it, e.g. "Jan 5, 2025" (the app parses it as a US English date). */
    static String day(Date d) {
        return format(d, "MMM d, yyyy", TimeZone.getDefault());
    }
}
