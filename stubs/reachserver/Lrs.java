// Replacement of the learning server, its gateway and LRS, for local runs and tests (not the real service).
package reachserver;

import static reachserver.ReachServer.array;
import static reachserver.ReachServer.child;
import static reachserver.ReachServer.error;
import static reachserver.ReachServer.newId;
import static reachserver.ReachServer.obj;
import static reachserver.ReachServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import reachserver.ReachServer.Req;

/**
 * The LRS: statements, the app's whole-agent states (/agent/states), xAPI documents
 * (/activities/state, /activities/profile, /agents/profile) and award definitions (/awards/{id}).
 * Calls need the user's AuthToken as Authorization. Statements about
 * "http://{host}/api/catalogue/{item id}" set the user's completion and score of that item.
 */
final class Lrs
{
    private static final Pattern CATALOGUE_ID = Pattern.compile("/api/catalogue/([0-9a-fA-F-]{36})");

    private Lrs()
    {
    }

    static void handle(Req r) throws Exception
    {
        Db db = ReachServer.db;
        if (r.is("GET", "/awards/*"))
        {
            JsonElement award = db.root.getAsJsonObject("awards").get(r.seg(2));
            if (award == null) r.notFound(); else r.send(200, award);
            return;
        }
        JsonObject user = db.userByToken(String.valueOf(r.header("Authorization")));
        if (user == null)
        {
            r.send(401, error("Unauthorized", "Authorization must be a user's AuthToken"));
        }
        else if (r.path.equals("/statements")) statements(r, db, user);
        else if (r.path.equals("/agent/states")) agentStates(r, db);
        else if (r.path.equals("/activities/state") || r.path.equals("/activities/profile") || r.path.equals("/agents/profile"))
        {
            document(r, db);
        }
    }

    private static void statements(Req r, Db db, JsonObject user) throws Exception
    {
        if (r.method.equals("GET"))
        {
            String id = r.query.get("statementId");
            JsonArray mine = new JsonArray();
            for (JsonElement e : db.statements)
            {
                JsonObject s = e.getAsJsonObject();
                if (id != null && id.equals(str(s, "id")))
                {
                    r.send(200, s);
                    return;
                }
                if (str(user, "userId").equals(str(s.getAsJsonObject("authority").getAsJsonObject("account"), "name"))) mine.add(s);
            }
            if (id != null) r.notFound(); else r.send(200, obj("statements", mine, "more", ""));
            return;
        }
        JsonElement body = r.json();
        JsonArray list = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
        if (body.isJsonObject())
        {
            if (r.query.containsKey("statementId")) body.getAsJsonObject().addProperty("id", r.query.get("statementId"));
            list.add(body);
        }
        JsonArray ids = new JsonArray();
        for (JsonElement e : list)
        {
            ids.add(store(db, e.getAsJsonObject(), user));
        }
        if (r.method.equals("PUT")) r.empty(204); else r.send(200, ids);
    }

    private static String store(Db db, JsonObject s, JsonObject user)
    {
        if (str(s, "id") == null) s.addProperty("id", newId());
        String stored = ReachServer.now() + "Z";
        s.addProperty("stored", stored);
        if (str(s, "timestamp") == null) s.addProperty("timestamp", stored);
        s.add("authority", Db.agent(user));
        db.statements.add(s);

        JsonObject actor = s.has("actor") ? db.userOfAgent(s.get("actor")) : null;
        JsonObject u = actor == null ? user : actor;
        Matcher m = CATALOGUE_ID.matcher(String.valueOf(str(child(s, "object"), "id")));
        JsonObject item = m.find() ? db.item(m.group(1)) : null;
        if (item == null) return str(s, "id");

        String verb = String.valueOf(str(child(s, "verb"), "id"));
        verb = verb.substring(verb.lastIndexOf('/') + 1);
        JsonObject result = child(s, "result");
        JsonObject score = child(result, "score");
        Float percent = score.has("scaled") ? score.get("scaled").getAsFloat() * 100
                : score.has("raw") && score.has("max") ? score.get("raw").getAsFloat() * 100 / score.get("max").getAsFloat()
                : null;
        String passMark = str(item, "PassMark");
        String type = str(item, "Type");
        String completion;
        if (verb.equals("completed"))
        {
            completion = percent != null && passMark != null ? (percent >= Float.parseFloat(passMark) ? "Passed" : "Failed")
                    : result.has("success") ? (result.get("success").getAsBoolean() ? "Passed" : "Failed") : "Completed";
        }
        else if (verb.equals("passed") || verb.equals("failed"))
        {
            completion = verb.equals("passed") ? "Passed" : "Failed";
        }
        else if (verb.equals("experienced") && (type.equals("file") || type.equals("link")))
        {
            completion = "Completed";
        }
        else if (verb.equals("experienced") || verb.equals("attempted") || verb.equals("launched") || verb.equals("initialized"))
        {
            completion = "Attempted";
        }
        else
        {
            return str(s, "id");
        }
        String now = str(db.progress(u, str(item, "Id")), "Completion");
        boolean keep = Db.isDone(now) && !Db.isDone(completion) || "Passed".equals(now) && "Completed".equals(completion)
                || "Attempted".equals(completion) && !"NotAttempted".equals(now);
        if (!keep)
        {
            db.setCompletion(u, item, completion, percent, str(s, "id"));
        }
        return str(s, "id");
    }

    /** The app's own whole-agent state call: {activityId: {stateId: {documentType, document, timestamp}}}. */
    private static void agentStates(Req r, Db db) throws Exception
    {
        JsonObject agentUser = r.query.get("agent") == null ? null : db.userOfAgent(ReachServer.json(r.query.get("agent")));
        if (agentUser == null)
        {
            r.send(400, error("AgentRequired", "agent must name a known user"));
            return;
        }
        JsonObject mine = child(db.agentStates, str(agentUser, "userId"));
        if (r.method.equals("POST") || r.method.equals("PUT"))
        {
            for (Map.Entry<String, JsonElement> activity : r.jsonObject().entrySet())
            {
                JsonObject stored = child(mine, activity.getKey());
                for (Map.Entry<String, JsonElement> state : activity.getValue().getAsJsonObject().entrySet())
                {
                    JsonObject old = stored.has(state.getKey()) ? stored.getAsJsonObject(state.getKey()) : null;
                    String newTime = String.valueOf(str(state.getValue().getAsJsonObject(), "timestamp"));
                    if (old == null || newTime.compareTo(String.valueOf(str(old, "timestamp"))) >= 0)
                    {
                        stored.add(state.getKey(), state.getValue());
                    }
                }
            }
        }
        r.send(200, mine);
    }

    /** xAPI documents, kept by resource, activity, agent, registration and id. */
    private static void document(Req r, Db db) throws Exception
    {
        String idName = r.path.equals("/activities/state") ? "stateId" : "profileId";
        JsonObject agentUser = r.query.get("agent") == null ? null : db.userOfAgent(ReachServer.json(r.query.get("agent")));
        String agent = agentUser != null ? str(agentUser, "userId") : String.valueOf(r.query.get("agent"));
        String prefix = r.path + "|" + r.query.get("activityId") + "|" + agent + "|" + r.query.get("registration") + "|";
        String id = r.query.get(idName);
        if (id == null)
        {
            List<String> ids = new ArrayList<>();
            for (String key : db.documents.keySet())
            {
                if (key.startsWith(prefix)) ids.add(key.substring(prefix.length()));
            }
            if (r.method.equals("DELETE"))
            {
                for (String key : ids) db.documents.remove(prefix + key);
                r.empty(204);
            }
            else
            {
                r.send(200, ReachServer.GSON.toJsonTree(ids));
            }
            return;
        }
        JsonObject doc = db.documents.has(prefix + id) ? db.documents.getAsJsonObject(prefix + id) : null;
        if (r.method.equals("GET"))
        {
            if (doc != null)
            {
                r.sendBytes(200, str(doc, "contentType"), str(doc, "body").getBytes(StandardCharsets.UTF_8));
            }
            else if (r.path.equals("/activities/profile") && id.equals("cm-leaderboard"))
            {
                r.send(200, leaderboard(r, db));
            }
            else if (r.path.equals("/agents/profile") && id.startsWith("cm-score-history-") && agentUser != null)
            {
                r.send(200, scoreHistory(r, db, agentUser));
            }
            else
            {
                r.notFound();
            }
        }
        else if (r.method.equals("DELETE"))
        {
            db.documents.remove(prefix + id);
            r.empty(204);
        }
        else
        {
            String body = new String(r.body(), StandardCharsets.UTF_8);
            if (r.method.equals("POST") && doc != null)
            {
                JsonObject merged = JsonParser.parseString(str(doc, "body")).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                {
                    merged.add(e.getKey(), e.getValue());
                }
                body = merged.toString();
            }
            String type = r.header("Content-Type") == null ? "application/json" : r.header("Content-Type");
            db.documents.add(prefix + id, obj("contentType", type, "body", body));
            r.empty(204);
        }
    }

    /** The cm-leaderboard profile: every user with points, highest first. */
    private static JsonObject leaderboard(Req r, Db db)
    {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : db.users)
        {
            JsonObject u = e.getAsJsonObject();
            if (!u.has("score")) continue;
            JsonObject history = scoreHistory(r, db, u);
            rows.add(obj("agent", Db.agent(u), "score", history.get("points"), "awards", history.get("awards"),
                    "time", str(history, "timestamp")));
        }
        rows.sort((a, b) -> b.get("score").getAsInt() - a.get("score").getAsInt());
        return obj("board", ReachServer.GSON.toJsonTree(rows), "updated", today());
    }

    /** A user's cm-score-history profile; each award's id is the URL of its definition. */
    private static JsonObject scoreHistory(Req r, Db db, JsonObject u)
    {
        JsonObject score = child(u, "score");
        JsonArray awards = new JsonArray();
        for (JsonElement e : array(score, "awards"))
        {
            JsonObject a = e.getAsJsonObject();
            awards.add(obj("id", "https://" + r.host() + "/awards/" + str(a, "award"), "statementId", str(a, "statementId"),
                    "timestamp", str(a, "timestamp"), "reason", str(a, "reason")));
        }
        return obj("points", score.has("points") ? score.get("points").getAsInt() : 0,
                "point_awards", array(score, "point_awards"), "awards", awards, "timestamp", today());
    }

    private static String today()
    {
        return ReachServer.format(new Date(), "MMM d, yyyy", TimeZone.getDefault());
    }
}
