// Replacement of the learning server, its gateway and LRS, for local runs and tests (not the real service).
package reachserver;

import static reachserver.ReachServer.GSON;
import static reachserver.ReachServer.array;
import static reachserver.ReachServer.child;
import static reachserver.ReachServer.error;
import static reachserver.ReachServer.local;
import static reachserver.ReachServer.newId;
import static reachserver.ReachServer.now;
import static reachserver.ReachServer.obj;
import static reachserver.ReachServer.parseIso;
import static reachserver.ReachServer.pub;
import static reachserver.ReachServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import reachserver.ReachServer.Req;

/** The learning server: /api/v3 and /api/v4 (users, catalogue, downloads, enrolment, tasks, external learning). */
final class ReachApi
{
    private static final String V4_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String ELA_DATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private ReachApi()
    {
    }

    static void handle(Req r) throws Exception
    {
        Db db = ReachServer.db;
        if (r.is("PUT", "/api/v3/users")) register(r, db);
        else if (r.is("PUT", "/api/v3/accountverification")) verifyAccount(r, db);
        else if (r.is("GET", "/api/v3/externallearning/lookups")) r.send(200, pub(db.root.get("lookups")));
        else if (r.is("GET", "/api/v3/catalogue/*/download")) download(r, db);
        else if (r.is("POST", "/api/v4/user/signin")) signIn(r, db);
        else if (r.path.startsWith("/api/v3/users/") || r.path.startsWith("/api/v3/security/") || r.path.startsWith("/api/v4/users/"))
        {
            JsonObject u = db.user(r.seg(4));
            if (r.is("GET", "/api/v4/users/*/status"))
            {
                r.send(200, obj("status", u == null ? "NotFound" : str(u, "status")));
            }
            else if (u == null)
            {
                r.send(404, error("UserNotFound", "No such user: " + r.seg(4)));
            }
            else if (r.path.startsWith("/api/v4/")) userV4(r, db, u);
            else userV3(r, db, u);
        }
    }

    private static void userV3(Req r, Db db, JsonObject u) throws Exception
    {
        if (r.is("POST", "/api/v3/users/*/authenticate")) authenticate(r, u);
        else if (r.is("GET", "/api/v3/users/*/lrsconfig")) r.send(200, lrsConfig(r, u));
        else if (r.is("GET", "/api/v3/users/*/catalogue")) catalogue(r, db, u);
        else if (r.is("POST", "/api/v3/users/*/enrol")) enrol(r, db, u);
        else if (r.is("GET", "/api/v3/users/*/externallearning")) listActivities(r, db, u);
        else if (r.is("POST", "/api/v3/users/*/externallearning")) saveActivity(r, db, u, null);
        else if (r.is("PUT", "/api/v3/users/*/externallearning/*")) saveActivity(r, db, u, activity(db, u, r.seg(6)));
        else if (r.is("DELETE", "/api/v3/users/*/externallearning/*"))
        {
            JsonObject a = activity(db, u, r.seg(6));
            if (a == null)
            {
                r.send(404, error("NotFound", "No such activity"));
                return;
            }
            db.activities.remove(a);
            db.cancelApprovals(obj("user", str(u, "username"), "kind", "ela", "id", str(a, "id")));
            r.empty(204);
        }
        else if (r.is("GET", "/api/v3/security/*/login"))
        {
            String to = r.query.get("returnUrl");
            if (to == null) r.send(400, error("ReturnUrlRequired", "returnUrl is required"));
            else r.redirect(to);
        }
    }

    private static void userV4(Req r, Db db, JsonObject u) throws Exception
    {
        JsonObject item = db.item(r.seg(6));
        if (item == null || !db.visibleTo(item, u))
        {
            r.send(404, error("CatalogueItemNotFound", "No such item: " + r.seg(6)));
            return;
        }
        JsonObject p = db.progress(u, r.seg(6));
        JsonObject body = r.method.equals("POST") ? r.jsonObject() : null;
        if (r.is("GET", "/api/v4/users/*/content/*")) r.send(200, entry(u, item, p));
        else if (r.is("POST", "/api/v4/users/*/content/*/enrollment"))
        {
            String e = enrolOnContent(db, u, item);
            boolean pending = e.startsWith("Pending");
            r.send(200, obj("status", pending ? "EnrollmentPendingApproverApproval" : "Enrolled", "ResultType", e));
        }
        else if (r.is("POST", "/api/v4/users/*/content/*/status")) taskStatus(r, db, u, item, p, ci(body, "Completion"));
        else if (r.is("POST", "/api/v4/users/*/content/*/comments"))
        {
            String text = ci(body, "Body");
            if (text == null || text.trim().isEmpty())
            {
                r.send(400, error("CommentRequired", "The comment is empty"));
                return;
            }
            JsonObject c = comment(u, text, "comment", null);
            array(p, "comments").add(c);
            r.send(201, c);
        }
        else if (r.is("POST", "/api/v4/users/*/content/*/attachments")) addAttachment(r, db, u, p, body);
        else if (r.is("DELETE", "/api/v4/users/*/content/*/attachments/*"))
        {
            JsonArray list = array(p, "attachments");
            for (JsonElement e : list)
            {
                JsonObject a = e.getAsJsonObject();
                if (str(a, "id").equals(r.seg(8)))
                {
                    list.remove(a);
                    array(p, "comments").add(comment(u, "Removed the file '" + str(a, "name") + "'.", "fileAttachment",
                            obj("type", "fileAttachment", "status", "removed", "fileId", str(a, "body"), "attachmentId", str(a, "id"))));
                    r.send(200, new JsonObject());
                    return;
                }
            }
            r.send(404, error("NotFound", "No such attachment"));
        }
    }

    // ---- account ----

    private static void authenticate(Req r, JsonObject u) throws Exception
    {
        String password = ci(r.jsonObject(), "password");
        boolean locked = u.has("locked") && u.get("locked").getAsBoolean();
        boolean activated = !u.has("activated") || u.get("activated").getAsBoolean();
        boolean valid = str(u, "password").equals(password);
        String result = !valid ? "InvalidPassword" : locked ? "AccountLocked" : !activated ? "RequiresApproval" : "Success";
        JsonObject reply = obj("Result", result, "AreCredentialsValid", valid && !locked && activated,
                "IsAccountLocked", locked, "RequiresApproval", !activated, "RequiresNewPassword", false);
        r.send(!valid ? 500 : locked || !activated ? 401 : 200, reply);
    }

    static JsonObject lrsConfig(Req r, JsonObject u)
    {
        return obj("AgentJSON", GSON.toJson(Db.agent(u)), "AuthToken", Db.token(u),
                "Endpoint", "https://" + r.host() + "/", "UserId", str(u, "userId"));
    }

    private static void signIn(Req r, Db db) throws Exception
    {
        JsonObject u = db.user(ci(r.jsonObject(), "Username"));
        if (u == null)
        {
            r.send(404, error("UserNotFound", "No such user"));
            return;
        }
        JsonObject c = lrsConfig(r, u);
        r.send(200, obj("userId", str(u, "userId"), "lrsConfig",
                obj("agent", str(c, "AgentJSON"), "authToken", str(c, "AuthToken"), "endpoint", str(c, "Endpoint"))));
    }

    private static void register(Req r, Db db) throws Exception
    {
        JsonObject b = r.jsonObject();
        String username = ci(b, "Username");
        String email = ci(b, "EmailAddress");
        String password = ci(b, "Password");
        if (blank(username) || blank(ci(b, "FirstName")) || blank(ci(b, "Surname")))
        {
            r.send(400, error("UsernameFirstNameSurnameRequired", "User name, first name and surname are required"));
        }
        else if (db.user(username) != null)
        {
            r.send(409, error("UsernameInUse", "The user name is already in use"));
        }
        else if (!blank(email) && db.user(email) != null)
        {
            r.send(409, error("EmailAddressInUse", "The email address is already in use"));
        }
        else if (blank(password) || password.length() < 6)
        {
            r.send(400, error("CouldNotCreateUser", "The password is too short"));
        }
        else
        {
            JsonObject u = obj("username", username, "password", password, "status", "Active", "userId", newId(),
                    "firstName", ci(b, "FirstName"), "surname", ci(b, "Surname"), "email", blank(email) ? username : email,
                    "activated", true, "role", "learner");
            db.users.add(u);
            r.send(201, obj("Username", username, "UserId", str(u, "userId")));
        }
    }

    /** Password reset and account activation requests, answered by the user's state. */
    private static void verifyAccount(Req r, Db db) throws Exception
    {
        JsonObject b = r.jsonObject();
        JsonObject u = db.user(ci(b, "Username"));
        String type = ci(b, "Type");
        boolean activated = u == null || !u.has("activated") || u.get("activated").getAsBoolean();
        String code = u == null ? "UserNotFound"
                : bool(u, "sso") ? "InSSOMode"
                : bool(u, "locked") ? "AccountLocked"
                : str(u, "email") == null ? "AccountHasNoEmail"
                : "RegisteredEmailVerification".equals(type) && activated ? "UserAlreadyActivated"
                : "PasswordReset".equals(type) || "VerifyAndSetPassword".equals(type) || "RegisteredEmailVerification".equals(type) ? null
                : "Unknown";
        if (code != null)
        {
            r.send(u == null ? 404 : 400, error(code, "Account verification refused: " + code));
            return;
        }
        u.add("_verificationSent", obj("type", type, "returnUrl", ci(b, "ReturnURL"), "on", now()));
        r.send(200, new JsonObject());
    }

    // ---- catalogue ----

    private static void catalogue(Req r, Db db, JsonObject u)
    {
        JsonArray items = new JsonArray();
        for (JsonElement e : db.items)
        {
            JsonObject item = e.getAsJsonObject();
            if (!db.visibleTo(item, u)) continue;
            JsonObject o = pub(item).getAsJsonObject();
            JsonObject p = db.progress(u, str(item, "Id"));
            for (String k : new String[] {"Enrolment", "Completion", "Score", "StartedOn", "CompletedOn"})
            {
                o.add(k, p.has(k) ? p.get(k) : null);
            }
            if ("event".equals(str(item, "Type")))
            {
                for (JsonElement s : o.getAsJsonArray("Sessions"))
                {
                    JsonObject session = s.getAsJsonObject();
                    JsonObject mine = child(child(p, "Sessions"), str(session, "Id").toLowerCase());
                    session.addProperty("Enrolment", mine.has("Enrolment") ? str(mine, "Enrolment") : "NotEnrolled");
                    session.addProperty("Status", mine.has("Status") ? str(mine, "Status") : "NotAttending");
                }
            }
            if ("curriculum".equals(str(item, "Type")))
            {
                o.add("LockedEntries", db.lockedEntries(u, item));
            }
            items.add(o);
        }
        r.send(200, obj("Items", items, "Categories", pub(db.root.get("categories"))));
    }

    private static void download(Req r, Db db) throws Exception
    {
        JsonObject item = db.item(r.seg(4));
        byte[] b = item == null ? null : db.content(item, r.host());
        if (b == null)
        {
            r.send(404, error("DownloadableContentNotFound", "Nothing to download for " + r.seg(4)));
            return;
        }
        r.sendBytes(200, item.has("_zip") ? "application/zip" : Db.mimeType(str(item, "_file")), b);
    }

    /** Enrolment on a catalogue item; returns the enrolment state that results. */
    static String enrolOnContent(Db db, JsonObject u, JsonObject item)
    {
        JsonObject p = db.progress(u, str(item, "Id"));
        String now = str(p, "Enrolment");
        if (now.startsWith("Pending") || now.equals("Enrolled")) return now;
        if (bool(item, "_enrolmentApproval")
                && db.addApproval(u, "content", "Enrolment request", str(item, "Name"), target(u, "content", item, null)) != null)
        {
            p.addProperty("Enrolment", "PendingAdminApproval");
        }
        else
        {
            p.addProperty("Enrolment", "Enrolled");
        }
        return str(p, "Enrolment");
    }

    private static void enrol(Req r, Db db, JsonObject u) throws Exception
    {
        JsonObject b = r.jsonObject();
        String id = ci(b, "EntryID");
        String type = String.valueOf(ci(b, "RequestType"));
        if (type.equals("CatalogueEntry") || type.equals("EventWaitingList"))
        {
            JsonObject item = id == null ? null : db.item(id);
            if (item == null)
            {
                r.send(404, error("CatalogueItemNotFound", "No such item"));
            }
            else if (type.equals("EventWaitingList"))
            {
                db.progress(u, id).addProperty("Enrolment", "PendingAdminApproval");
                r.send(200, obj("ResultType", "PendingAdminApproval"));
            }
            else
            {
                r.send(200, obj("ResultType", enrolOnContent(db, u, item)));
            }
            return;
        }
        JsonObject event = null;
        JsonObject session = null;
        for (JsonElement e : db.items)
        {
            for (JsonElement s : array(e.getAsJsonObject(), "Sessions"))
            {
                if (id != null && str(s.getAsJsonObject(), "Id").equalsIgnoreCase(id))
                {
                    event = e.getAsJsonObject();
                    session = s.getAsJsonObject();
                }
            }
        }
        if (session == null || !type.startsWith("EventSession"))
        {
            r.send(404, error("CatalogueItemNotFound", "No such session, or request type " + type));
            return;
        }
        JsonObject mine = child(child(db.progress(u, str(event, "Id")), "Sessions"), id.toLowerCase());
        String enrolment = String.valueOf(str(mine, "Enrolment"));
        boolean booked = enrolment.equals("Enrolled") || enrolment.startsWith("Pending");
        int seats = session.get("AvailableSeats").getAsInt();
        Date now = new Date();
        if (type.equals("EventSessionRegister"))
        {
            if (booked)
            {
                r.send(200, obj("ResultType", enrolment));
            }
            else if (parseIso(str(session, "StartDate")).before(now))
            {
                r.send(400, error("SessionHasStarted", "The session has already started"));
            }
            else if (seats <= 0)
            {
                r.send(200, obj("ResultType", "NoSeatsAvailable"));
            }
            else
            {
                session.addProperty("AvailableSeats", seats - 1);
                mine.addProperty("Enrolment", "Enrolled");
                mine.addProperty("Status", "Attending");
                r.send(200, obj("ResultType", "Enrolled"));
            }
        }
        else if (!booked)
        {
            r.send(400, error("NotEnrolled", "The user is not booked on this session"));
        }
        else if (parseIso(str(session, "CancellationDeadline")).before(now))
        {
            r.send(400, error("CancellationDeadlinePassed", "The cancellation deadline has passed"));
        }
        else
        {
            session.addProperty("AvailableSeats", seats + 1);
            mine.addProperty("Enrolment", "NotEnrolled");
            mine.addProperty("Status", "NotAttending");
            db.cancelApprovals(target(u, "session", event, id));
            r.send(200, obj("ResultType", "Unenrolled"));
        }
    }

    // ---- tasks (v4 entries) ----

    private static JsonObject entry(JsonObject u, JsonObject item, JsonObject p)
    {
        String id = str(item, "Id").toLowerCase();
        JsonArray comments = new JsonArray();
        for (JsonElement e : array(p, "comments"))
        {
            JsonObject c = e.getAsJsonObject().deepCopy();
            String t = str(c, "timestamp");
            c.addProperty("timestamp", t.endsWith("Z") ? t : t + "Z");
            comments.add(c);
        }
        return obj("id", id, "name", str(item, "Name"), "description", str(item, "Description"),
                "thumbnailUrl", str(item, "ThumbnailUrl") == null ? "" : str(item, "ThumbnailUrl"),
                "parleyId", id, "externalReference", str(u, "userId") + "_" + id,
                "type", str(item, "Type"), "friendlyType", str(item, "FriendlyType"),
                "dueDate", local(str(item, "DueDate"), V4_DATE), "createdOn", local(str(item, "CreatedOn"), V4_DATE),
                "startedOn", local(str(p, "StartedOn"), V4_DATE), "completedOn", local(str(p, "CompletedOn"), V4_DATE),
                "taskCompletionMode", item.has("_taskCompletionMode") ? str(item, "_taskCompletionMode") : "Unknown",
                "enrolmentStatus", str(p, "Enrolment"), "completion", str(p, "Completion"),
                "comments", comments, "userAttachments", array(p, "attachments"));
    }

    private static void taskStatus(Req r, Db db, JsonObject u, JsonObject item, JsonObject p, String to)
    {
        String from = str(p, "Completion");
        JsonObject target = target(u, "task", item, null);
        if (!"PendingApproval".equals(to) && !"Attempted".equals(to) && !"Completed".equals(to))
        {
            r.send(400, error("InvalidCompletion", "Cannot set completion " + to));
            return;
        }
        if ("Completed".equals(to) && "ApprovalRequired".equals(str(item, "_taskCompletionMode")))
        {
            r.send(400, error("ApprovalRequired", "This task is completed by its approver"));
            return;
        }
        if (to.equals("Completed"))
        {
            db.setCompletion(u, item, to, null, null);
        }
        else
        {
            p.addProperty("Completion", to);
            p.remove("CompletedOn");
            if (str(p, "StartedOn") == null) p.addProperty("StartedOn", now());
        }
        db.cancelApprovals(target);
        if (to.equals("PendingApproval"))
        {
            db.addApproval(u, "task", "Task submission", str(item, "Name"), target);
        }
        stateComment(p, u, from, to);
        r.send(200, obj("completion", to));
    }

    /** Adds the "status changed" note the app shows in a task's notes. */
    static void stateComment(JsonObject p, JsonObject by, String from, String to)
    {
        String label = "PendingApproval".equals(to) ? "Pending approval" : to;
        array(p, "comments").add(comment(by, "Status changed to " + label, "stateUpdate",
                obj("to", to, "from", from, "type", "stateUpdate", "status", null, "fileId", null, "attachmentId", null)));
    }

    static JsonObject comment(JsonObject by, String text, String type, JsonObject data)
    {
        return obj("text", text, "type", type,
                "commenter", obj("reference", str(by, "userId"), "name", Db.displayName(by), "avatar", null),
                "timestamp", now(), "data", data, "reference", newId());
    }

    private static void addAttachment(Req r, Db db, JsonObject u, JsonObject p, JsonObject b)
    {
        String body = ci(b, "Body");
        if (blank(body))
        {
            r.send(400, error("BodyRequired", "The attachment has no body"));
            return;
        }
        String type = ci(b, "Type") == null ? "FileReference" : ci(b, "Type");
        String id = newId();
        String text;
        JsonObject data;
        String name;
        if (type.equals("ELAReference"))
        {
            JsonObject a = activity(db, u, body);
            name = a == null ? body : str(a, "name");
            text = "Added the activity \"" + name + "\".";
            data = obj("type", "elaAttachment", "status", "added", "fileId", body, "attachmentId", id);
        }
        else
        {
            name = body.substring(Math.max(body.indexOf('+') + 1, body.lastIndexOf('/') + 1));
            text = "Added the file '" + name + "'.";
            data = obj("type", "fileAttachment", "status", "added", "fileId", body, "attachmentId", id);
        }
        String timestamp = ci(b, "Timestamp") == null ? local(now(), V4_DATE) : ci(b, "Timestamp");
        JsonObject attachment = obj("id", id, "name", name, "type", type, "body", body, "timestamp", timestamp);
        array(p, "attachments").add(attachment);
        array(p, "comments").add(comment(u, text, data.get("type").getAsString(), data));
        r.send(201, attachment);
    }

    static JsonObject target(JsonObject u, String kind, JsonObject item, String sessionId)
    {
        JsonObject t = obj("user", str(u, "username"), "kind", kind, "id", str(item, "Id").toLowerCase());
        if (sessionId != null) t.addProperty("session", sessionId.toLowerCase());
        return t;
    }

    // ---- external learning ----

    static JsonObject activity(Db db, JsonObject u, String id)
    {
        for (JsonElement e : db.activities)
        {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "id").equalsIgnoreCase(id) && str(a, "_user").equalsIgnoreCase(str(u, "username"))) return a;
        }
        return null;
    }

    private static void listActivities(Req r, Db db, JsonObject u)
    {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.activities)
        {
            JsonObject a = e.getAsJsonObject();
            if (!str(a, "_user").equalsIgnoreCase(str(u, "username"))) continue;
            JsonObject o = pub(a).getAsJsonObject();
            for (String k : new String[] {"createdOn", "modifiedOn", "occurredOn"}) o.addProperty(k, local(str(a, k), ELA_DATE));
            JsonArray files = Gateway.files(db, str(a, "id"), "external-learning-attachments");
            JsonArray comments = Gateway.comments(db, str(a, "id"));
            o.add("attachments", files);
            o.addProperty("attachmentsCount", files.size());
            o.add("comments", comments);
            o.addProperty("commentsCount", comments.size());
            out.add(o);
        }
        r.send(200, obj("items", out, "total", out.size(), "limit", 100, "offset", 0));
    }

    private static void saveActivity(Req r, Db db, JsonObject u, JsonObject a) throws Exception
    {
        if (a == null && r.method.equals("PUT"))
        {
            r.send(404, error("NotFound", "No such activity"));
            return;
        }
        JsonObject b = r.jsonObject();
        JsonObject type = lookup(db, "externalLearningActivityTypes", ci(b, "TypeId"));
        JsonObject completion = lookup(db, "externalLearningActivityCompletionStates", ci(b, "CompletionStatusId"));
        String approvalId = ci(b, "ApprovalStatusId") == null ? "draft" : ci(b, "ApprovalStatusId");
        JsonObject approval = lookup(db, "externalLearningActivityApprovalStates", approvalId);
        if (type == null || completion == null || approval == null || blank(ci(b, "Name")))
        {
            r.send(400, error("InvalidActivity", "Name, a known type, completion state and approval state are required"));
            return;
        }
        boolean created = a == null;
        if (created)
        {
            a = obj("id", newId(), "createdBy", userRef(u), "createdOn", now(), "_user", str(u, "username"));
            db.activities.add(a);
        }
        String before = a.has("approvalStatus") ? str(a.getAsJsonObject("approvalStatus"), "id") : "draft";
        Float score = null;
        try
        {
            score = Float.valueOf(ci(b, "Score").trim());
        }
        catch (Exception e)
        {
            // no score
        }
        a.add("modifiedBy", userRef(u));
        a.addProperty("modifiedOn", now());
        a.addProperty("name", ci(b, "Name"));
        a.addProperty("description", ci(b, "Description"));
        a.addProperty("keyLearning", ci(b, "KeyLearning"));
        a.addProperty("occurredOn", occurredOn(ci(b, "OccurredOn")));
        a.addProperty("score", score);
        a.add("type", obj("id", str(type, "id"), "name", str(type, "name")));
        a.add("completionStatus", completion);
        a.add("approvalStatus", approval);
        JsonObject target = obj("user", str(u, "username"), "kind", "ela", "id", str(a, "id"));
        if (!approvalId.equals(before))
        {
            db.cancelApprovals(target);
            if (approvalId.equals("pendingapproval"))
            {
                db.addApproval(u, "externalLearning", "External learning", str(a, "name"), target);
            }
        }
        r.send(created ? 201 : 200, obj("id", str(a, "id")));
    }

    private static JsonObject lookup(Db db, String list, String id)
    {
        for (JsonElement e : db.root.getAsJsonObject("lookups").getAsJsonArray(list))
        {
            if (str(e.getAsJsonObject(), "id").equalsIgnoreCase(String.valueOf(id))) return e.getAsJsonObject().deepCopy();
        }
        return null;
    }

    static JsonObject userRef(JsonObject u)
    {
        return obj("userId", str(u, "userId"), "displayName", null, "name", Db.displayName(u), "deleted", false);
    }

    /** OccurredOn comes as Gson's default date text (device zone), e.g. "Jan 5, 2024, 10:00:00 AM". */
    private static String occurredOn(String text)
    {
        if (text != null)
        {
            String t = text.replace('\u202f', ' ').replace('\u00a0', ' ');
            for (String pattern : new String[] {"MMM d, yyyy, h:mm:ss a", "MMM d, yyyy h:mm:ss a", "yyyy-MM-dd'T'HH:mm:ss"})
            {
                try
                {
                    return ReachServer.iso(new SimpleDateFormat(pattern, java.util.Locale.US).parse(t));
                }
                catch (Exception e)
                {
                    // try the next pattern
                }
            }
        }
        return now();
    }

    // ---- small helpers ----

    /** A body field by name, ignoring case ("Password" and "password" both match). */
    static String ci(JsonObject o, String key)
    {
        if (o == null) return null;
        for (Map.Entry<String, JsonElement> e : o.entrySet())
        {
            if (e.getKey().equalsIgnoreCase(key)) return e.getValue().isJsonNull() ? null : e.getValue().getAsString();
        }
        return null;
    }

    static boolean bool(JsonObject o, String key)
    {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    static boolean blank(String s)
    {
        return s == null || s.trim().isEmpty();
    }
}
