// Replacement of the learning server, its gateway and LRS, for local runs and tests (not the real service).
package reachserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import reachserver.ReachServer.Req;

/**
 * The LRS: statements, the app's whole-agent states (/agent/states), xAPI documents
 * (/activities/state, /activities/profile, /agents/profile) and award definitions (/awards/{id}).
 * Calls need a user's AuthToken as Authorization. Statements about
 * "http://{host}/api/catalogue/{item id}" set that user's completion and score of the item.
 */
final class Lrs extends Service {
    private static final Pattern CATALOGUE_ID = Pattern.compile("/api/catalogue/([0-9a-fA-F-]{36})");

    static void handle(Req r) throws Exception {
        Db db = db();
        JsonObject user = db.userByToken(String.valueOf(r.header("Authorization")));
        String agentParam = r.query.get("agent");
        JsonObject agent = agentParam == null ? null : db.userOfAgent(json(agentParam));
        if (r.is("GET", "/awards/*")) {
            JsonElement award = db.root.getAsJsonObject("awards").get(r.seg(2));
            if (award != null) r.send(200, award);
        } else if (!r.path.matches("/statements|/agent/states|/activities/state|/activities/profile|/agents/profile")) {
            return;
        } else if (user == null) {
            r.send(401, error("Unauthorized", "Authorization must be a user's AuthToken"));
        } else if (r.path.equals("/statements")) {
            statements(r, db, user);
        } else if (r.path.equals("/agent/states")) {
            if (agent == null) {
                r.send(400, error("AgentRequired", "agent must name a known user"));
                return;
            }
            // {activityId: {stateId: {documentType, document, timestamp}}}; a posted state replaces an older one
            JsonObject mine = child(db.agentStates, str(agent, "userId"));
            if (!r.method.equals("GET")) {
                for (Map.Entry<String, JsonElement> activity : r.jsonObject().entrySet()) {
                    JsonObject kept = child(mine, activity.getKey());
                    for (Map.Entry<String, JsonElement> state : activity.getValue().getAsJsonObject().entrySet()) {
                        String time = String.valueOf(str(state.getValue().getAsJsonObject(), "timestamp"));
                        if (!kept.has(state.getKey()) || time.compareTo(String.valueOf(str(kept.getAsJsonObject(state.getKey()), "timestamp"))) >= 0) {
                            kept.add(state.getKey(), state.getValue());
                        }
                    }
                }
            }
            r.send(200, mine);
        } else {
            document(r, db, agent == null ? agentParam : str(agent, "userId"), agent);
        }
    }

    private static void statements(Req r, Db db, JsonObject user) throws Exception {
        String id = r.query.get("statementId");
        // GET only looks up one statement by statementId: with no statementId nothing matches and
        // no response is sent here, unlike an xAPI LRS, which returns a StatementResult with a
        // list of statements. voidedStatementId and the other query filters are ignored.
        if (r.method.equals("GET")) {
            for (JsonElement e : db.statements) {
                if (str(e.getAsJsonObject(), "id").equals(id)) r.send(200, e);
            }
            return;
        }
        JsonElement body = r.json();
        JsonArray list = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
        // A single posted statement becomes a one-element list. An array body is stored as sent,
        // and statement ids that are already kept are not refused as conflicts, which an xAPI LRS
        // does.
        if (body.isJsonObject()) {
            if (id != null) body.getAsJsonObject().addProperty("id", id);
            list.add(body);
        }
        JsonArray ids = new JsonArray();
        for (JsonElement e : list) ids.add(store(db, e.getAsJsonObject(), user));
        if (r.method.equals("PUT")) r.empty(204);
        else r.send(200, ids);
    }

    /** Keeps a statement and applies it to the catalogue item it is about; returns its id. */
    private static String store(Db db, JsonObject s, JsonObject user) {
        if (str(s, "id") == null) s.addProperty("id", newId());
        s.addProperty("stored", now() + "Z");
        if (str(s, "timestamp") == null) s.addProperty("timestamp", now() + "Z");
        s.add("authority", Db.agent(user));
        db.statements.add(s);
        JsonObject actor = s.has("actor") ? db.userOfAgent(s.get("actor")) : null;
        JsonObject u = actor == null ? user : actor;
        JsonObject read = s.deepCopy(); // child() adds the keys it reads: the kept statement stays as sent
        Matcher m = CATALOGUE_ID.matcher(String.valueOf(str(child(read, "object"), "id")));
        JsonObject item = m.find() ? db.item(m.group(1)) : null;
        if (item == null) return str(s, "id");

        String verb = String.valueOf(str(child(read, "verb"), "id")).replaceFirst(".*/", "");
        JsonObject result = child(read, "result");
        JsonObject score = child(result, "score");
        Float percent = null;
        if (score.has("scaled")) percent = score.get("scaled").getAsFloat() * 100;
        else if (score.has("raw") && score.has("max")) percent = score.get("raw").getAsFloat() * 100 / score.get("max").getAsFloat();
        String completion = null;
        if (verb.equals("completed")) {
            completion = percent != null && item.has("PassMark") ? (percent >= item.get("PassMark").getAsFloat() ? "Passed" : "Failed")
                    : result.has("success") ? (bool(result, "success") ? "Passed" : "Failed") : "Completed";
        } else if (verb.equals("passed") || verb.equals("failed")) {
            completion = verb.equals("passed") ? "Passed" : "Failed";
        } else if (verb.equals("experienced") && str(item, "Type").matches("file|link")) {
            completion = "Completed";
        } else if (verb.matches("experienced|attempted|launched|initialized")) {
            completion = "Attempted";
        }
        // never undo a completion, nor turn a pass into a plain completion
        String now = str(db.progress(u, str(item, "Id")), "Completion");
        boolean keep = completion == null || Db.isDone(now) && !Db.isDone(completion) || "Passed".equals(now) && "Completed".equals(completion)
                || "Attempted".equals(completion) && !"NotAttempted".equals(now);
        if (!keep) db.setCompletion(u, item, completion, percent, str(s, "id"));
        return str(s, "id");
    }

    /** xAPI documents kept by resource, activity, agent, registration and id; cm-leaderboard and cm-score-history-... are computed when not kept. */
    private static void document(Req r, Db db, String agentKey, JsonObject agent) throws Exception {
        String id = r.query.get(r.path.equals("/activities/state") ? "stateId" : "profileId");
        String key = r.path + "|" + r.query.get("activityId") + "|" + agentKey + "|" + r.query.get("registration") + "|" + id;
        JsonObject doc = db.documents.has(key) ? db.documents.getAsJsonObject(key) : null;
        if (id == null) {
            r.send(400, error("IdRequired", "stateId or profileId is required"));
        } else if (r.method.equals("GET") && doc != null) {
            r.bytes(200, str(doc, "contentType"), str(doc, "body").getBytes(StandardCharsets.UTF_8));
        } else if (r.method.equals("GET") && id.equals("cm-leaderboard")) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : db.users) {
                JsonObject u = e.getAsJsonObject();
                if (!u.has("score")) continue;
                JsonObject history = scoreHistory(r, u);
                rows.add(obj("agent", Db.agent(u), "score", history.get("points"), "awards", history.get("awards"), "time", str(history, "timestamp")));
            }
            rows.sort((a, b) -> b.get("score").getAsInt() - a.get("score").getAsInt());
            r.send(200, obj("board", GSON.toJsonTree(rows), "updated", day(new Date())));
        } else if (r.method.equals("GET") && id.startsWith("cm-score-history-") && agent != null) {
            r.send(200, scoreHistory(r, agent));
        } else if (r.method.equals("DELETE")) {
            db.documents.remove(key);
            r.empty(204);
        } else if (r.method.equals("PUT") || r.method.equals("POST")) {
            db.documents.add(key, obj("contentType", r.header("Content-Type") == null ? "application/json" : r.header("Content-Type"),
                    "body", new String(r.body(), StandardCharsets.UTF_8)));
            r.empty(204);
        }
    }

    /** A user's cm-score-history profile; each award's id is the URL of its definition. */
    private static JsonObject scoreHistory(Req r, JsonObject u) {
        JsonObject score = child(u, "score");
        JsonArray awards = new JsonArray();
        for (JsonElement e : array(score, "awards")) {
            JsonObject a = e.getAsJsonObject();
            awards.add(obj("id", "https://" + r.host() + "/awards/" + str(a, "award"), "statementId", str(a, "statementId"),
                    "timestamp", str(a, "timestamp"), "reason", str(a, "reason")));
        }
        return obj("points", score.has("points") ? score.get("points").getAsInt() : 0,
                "point_awards", array(score, "point_awards"), "awards", awards, "timestamp", day(new Date()));
    }
}
