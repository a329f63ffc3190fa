// Replacement of the learning server, its gateway and LRS, for local runs and tests (not the real service).
package reachserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import reachserver.ReachServer.Req;

/**
 * The learning server, /api/v3 and /api/v4: sign-in, registration, account verification, the
 * per-user catalogue, downloads, enrolment, tasks (v4 entries) and external learning.
 * Request bodies come with PascalCase keys (ReachService's Gson) or lower case (Retrofit); both are read.
 */
final class ReachApi extends Service {
    private static final String V4_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String ELA_DATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    static void handle(Req r) throws Exception {
        Db db = db();
        JsonObject u = db.user(r.seg(4));
        if (r.is("PUT", "/api/v3/users")) register(r, db);
        else if (r.is("PUT", "/api/v3/accountverification")) verifyAccount(r, db);
        else if (r.is("GET", "/api/v3/externallearning/lookups")) r.send(200, pub(db.root.get("lookups")));
        else if (r.is("GET", "/api/v3/catalogue/*/download")) {
            JsonObject item = db.item(r.seg(4));
            byte[] b = item == null ? null : db.content(item, r.host());
            if (b == null) r.send(404, error("DownloadableContentNotFound", "Nothing to download for " + r.seg(4)));
            else r.bytes(200, item.has("_zip") ? "application/zip" : Db.mimeType(str(item, "_file")), b);
        } else if (r.is("GET", "/api/v4/users/*/status")) r.send(200, obj("status", u == null ? "NotFound" : str(u, "status")));
        else if (!r.path.matches("/api/v(3/users|3/security|4/users)/.*")) return;
        else if (u == null) r.send(404, error("UserNotFound", "No such user: " + r.seg(4)));
        else if (r.is("POST", "/api/v3/users/*/authenticate")) authenticate(r, u);
        else if (r.is("GET", "/api/v3/users/*/lrsconfig")) {
            r.send(200, obj("AgentJSON", GSON.toJson(Db.agent(u)), "AuthToken", Db.token(u),
                    "Endpoint", "https://" + r.host() + "/", "UserId", str(u, "userId")));
        } else if (r.is("GET", "/api/v3/users/*/catalogue")) catalogue(r, db, u);
        else if (r.is("POST", "/api/v3/users/*/enrol")) enrol(r, db, u);
        else if (r.is("GET", "/api/v3/users/*/externallearning")) listActivities(r, db, u);
        else if (r.is("POST", "/api/v3/users/*/externallearning")) saveActivity(r, db, u, null);
        else if (r.is("PUT", "/api/v3/users/*/externallearning/*") || r.is("DELETE", "/api/v3/users/*/externallearning/*")) {
            JsonObject a = activity(db, u, r.seg(6));
            if (a == null) r.send(404, error("NotFound", "No such activity"));
            else if (r.method.equals("PUT")) saveActivity(r, db, u, a);
            else {
                db.activities.remove(a);
                db.cancelApprovals(target(u, "ela", str(a, "id"), null));
                r.empty(204);
            }
        } else if (r.is("GET", "/api/v3/security/*/login")) {
            if (r.query.get("returnUrl") == null) r.send(400, error("ReturnUrlRequired", "returnUrl is required"));
            else r.redirect(r.query.get("returnUrl"));
        } else if (r.path.startsWith("/api/v4/users/")) content(r, db, u);
    }

    // ---- account ----

    /** Only the status code counts in the app: 200 signed in, 404 unknown user, 500 wrong password, 401 refused. */
    private static void authenticate(Req r, JsonObject u) throws Exception {
        boolean locked = bool(u, "locked");
        boolean activated = !u.has("activated") || bool(u, "activated");
        boolean valid = str(u, "password").equals(ci(r.jsonObject(), "password"));
        String result = !valid ? "InvalidPassword" : locked ? "AccountLocked" : !activated ? "RequiresApproval" : "Success";
        r.send(!valid ? 500 : locked || !activated ? 401 : 200, obj("Result", result, "AreCredentialsValid", valid && !locked && activated,
                "IsAccountLocked", locked, "RequiresApproval", !activated, "RequiresNewPassword", false));
    }

    private static void register(Req r, Db db) throws Exception {
        JsonObject b = r.jsonObject();
        String username = ci(b, "Username");
        String email = blank(ci(b, "EmailAddress")) ? username : ci(b, "EmailAddress");
        String password = ci(b, "Password");
        if (blank(username) || blank(ci(b, "FirstName")) || blank(ci(b, "Surname"))) {
            r.send(400, error("UsernameFirstNameSurnameRequired", "User name, first name and surname are required"));
        } else if (db.user(username) != null) {
            r.send(409, error("UsernameInUse", "The user name is already in use"));
        } else if (db.user(email) != null) {
            r.send(409, error("EmailAddressInUse", "The email address is already in use"));
        } else if (blank(password) || password.length() < 6) {
            r.send(400, error("CouldNotCreateUser", "The password is too short"));
        } else {
            JsonObject u = obj("username", username, "password", password, "status", "Active", "userId", newId(),
                    "firstName", ci(b, "FirstName"), "surname", ci(b, "Surname"), "email", email, "role", "learner");
            db.users.add(u);
            r.send(201, obj("Username", username, "UserId", str(u, "userId")));
        }
    }

    /** Password reset and account activation requests, answered by the user's state. */
    private static void verifyAccount(Req r, Db db) throws Exception {
        JsonObject b = r.jsonObject();
        JsonObject u = db.user(ci(b, "Username"));
        String type = String.valueOf(ci(b, "Type"));
        String code = u == null ? "UserNotFound" : bool(u, "sso") ? "InSSOMode" : bool(u, "locked") ? "AccountLocked"
                : str(u, "email") == null ? "AccountHasNoEmail"
                : type.equals("RegisteredEmailVerification") ? (u.has("activated") && !bool(u, "activated") ? null : "UserAlreadyActivated")
                : type.equals("PasswordReset") || type.equals("VerifyAndSetPassword") ? null : "Unknown";
        if (code != null) {
            r.send(u == null ? 404 : 400, error(code, "Account verification refused: " + code));
        } else {
            u.add("_verificationSent", obj("type", type, "returnUrl", ci(b, "ReturnURL"), "on", now()));
            r.send(200, new JsonObject());
        }
    }

    // ---- catalogue and enrolment ----

    private static void catalogue(Req r, Db db, JsonObject u) {
        JsonArray items = new JsonArray();
        for (JsonElement e : db.items) {
            JsonObject item = e.getAsJsonObject();
            if (item.has("_users") && !item.getAsJsonArray("_users").contains(json(str(u, "username")))) continue;
            JsonObject o = pub(item).getAsJsonObject();
            JsonObject p = db.progress(u, str(item, "Id"));
            for (String k : new String[] {"Enrolment", "Completion", "Score", "StartedOn", "CompletedOn"}) o.add(k, json(p.get(k)));
            for (JsonElement s : array(o, "Sessions")) {
                JsonObject session = s.getAsJsonObject();
                JsonObject mine = child(child(p, "Sessions"), str(session, "Id").toLowerCase());
                session.addProperty("Enrolment", mine.has("Enrolment") ? str(mine, "Enrolment") : "NotEnrolled");
                session.addProperty("Status", mine.has("Status") ? str(mine, "Status") : "NotAttending");
            }
            if (item.has("Entries")) o.add("LockedEntries", db.lockedEntries(u, item));
            if (!item.has("Sessions")) o.remove("Sessions");
            items.add(o);
        }
        r.send(200, obj("Items", items, "Categories", pub(db.root.get("categories"))));
    }

    /** Enrolment on an item; returns the enrolment that results (pending when the item needs the approver's agreement). */
    static String enrolOnContent(Db db, JsonObject u, JsonObject item) {
        JsonObject p = db.progress(u, str(item, "Id"));
        if (str(p, "Enrolment").startsWith("Pending")) return str(p, "Enrolment");
        boolean approval = !str(p, "Enrolment").equals("Enrolled") && bool(item, "_enrolmentApproval")
                && db.addApproval(u, "content", "Enrolment request", str(item, "Name"), target(u, "content", str(item, "Id"), null)) != null;
        p.addProperty("Enrolment", approval ? "PendingAdminApproval" : "Enrolled");
        return str(p, "Enrolment");
    }

    /** /enrol: event waiting list, session booking and cancellation (seats, start and cancellation deadline checked). */
    private static void enrol(Req r, Db db, JsonObject u) throws Exception {
        JsonObject b = r.jsonObject();
        String id = String.valueOf(ci(b, "EntryID")).toLowerCase();
        String type = String.valueOf(ci(b, "RequestType"));
        JsonObject item = db.item(id);
        if (item != null && type.equals("EventWaitingList")) {
            db.progress(u, id).addProperty("Enrolment", "PendingAdminApproval");
            r.send(200, obj("ResultType", "PendingAdminApproval"));
            return;
        } else if (item != null && type.equals("CatalogueEntry")) {
            r.send(200, obj("ResultType", enrolOnContent(db, u, item)));
            return;
        }
        JsonObject session = null;
        for (JsonElement e : db.items) {
            for (JsonElement s : array(e.getAsJsonObject(), "Sessions")) {
                if (str(s.getAsJsonObject(), "Id").equalsIgnoreCase(id)) {
                    item = e.getAsJsonObject();
                    session = s.getAsJsonObject();
                }
            }
        }
        if (session == null || !type.startsWith("EventSession")) {
            r.send(404, error("CatalogueItemNotFound", "No such item or session for " + type));
            return;
        }
        JsonObject mine = child(child(db.progress(u, str(item, "Id")), "Sessions"), id);
        String enrolment = String.valueOf(str(mine, "Enrolment"));
        boolean booked = enrolment.equals("Enrolled") || enrolment.startsWith("Pending");
        int seats = session.get("AvailableSeats").getAsInt();
        boolean register = type.equals("EventSessionRegister");
        if (register && booked) r.send(200, obj("ResultType", enrolment));
        else if (register && parseIso(str(session, "StartDate")).before(new Date())) r.send(400, error("SessionHasStarted", "The session has started"));
        else if (register && seats <= 0) r.send(200, obj("ResultType", "NoSeatsAvailable"));
        else if (!register && !booked) r.send(400, error("NotEnrolled", "The user is not booked on this session"));
        else if (!register && parseIso(str(session, "CancellationDeadline")).before(new Date())) {
            r.send(400, error("CancellationDeadlinePassed", "The cancellation deadline has passed"));
        } else {
            session.addProperty("AvailableSeats", seats + (register ? -1 : 1));
            mine.addProperty("Enrolment", register ? "Enrolled" : "NotEnrolled");
            mine.addProperty("Status", register ? "Attending" : "NotAttending");
            if (!register) db.cancelApprovals(target(u, "session", str(item, "Id"), id));
            r.send(200, obj("ResultType", register ? "Enrolled" : "Unenrolled"));
        }
    }

    // ---- v4 content: enrolment, and the task entry with its status, notes and attachments ----

    private static void content(Req r, Db db, JsonObject u) throws Exception {
        JsonObject item = db.item(r.seg(6));
        if (item == null) {
            r.send(404, error("CatalogueItemNotFound", "No such item: " + r.seg(6)));
            return;
        }
        JsonObject p = db.progress(u, r.seg(6));
        JsonObject b = r.method.equals("POST") ? r.jsonObject() : null;
        if (r.is("GET", "/api/v4/users/*/content/*")) r.send(200, entry(u, item, p));
        else if (r.is("POST", "/api/v4/users/*/content/*/enrollment")) {
            String e = enrolOnContent(db, u, item);
            r.send(200, obj("status", e.startsWith("Pending") ? "EnrollmentPendingApproverApproval" : "Enrolled", "ResultType", e));
        } else if (r.is("POST", "/api/v4/users/*/content/*/status")) taskStatus(r, db, u, item, p, String.valueOf(ci(b, "Completion")));
        else if (r.is("POST", "/api/v4/users/*/content/*/comments")) {
            if (blank(ci(b, "Body"))) {
                r.send(400, error("CommentRequired", "The comment is empty"));
                return;
            }
            JsonObject c = comment(u, ci(b, "Body"), "comment", null);
            array(p, "comments").add(c);
            r.send(201, c);
        } else if (r.is("POST", "/api/v4/users/*/content/*/attachments")) addAttachment(r, db, u, p, b);
        else if (r.is("DELETE", "/api/v4/users/*/content/*/attachments/*")) {
            for (JsonElement e : array(p, "attachments")) {
                JsonObject a = e.getAsJsonObject();
                if (str(a, "id").equals(r.seg(8))) {
                    array(p, "attachments").remove(a);
                    array(p, "comments").add(comment(u, "Removed the file '" + str(a, "name") + "'.", "fileAttachment",
                            obj("type", "fileAttachment", "status", "removed", "fileId", str(a, "body"), "attachmentId", str(a, "id"))));
                    r.send(200, a);
                    return;
                }
            }
            r.send(404, error("NotFound", "No such attachment"));
        }
    }

    /** The v4 entry: every key present, dates as the app parses them, comments with ISO timestamps. */
    private static JsonObject entry(JsonObject u, JsonObject item, JsonObject p) {
        String id = str(item, "Id").toLowerCase();
        JsonArray comments = new JsonArray();
        for (JsonElement e : array(p, "comments")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("timestamp", str(c, "timestamp").replaceFirst("Z?$", "Z"));
            comments.add(c);
        }
        return obj("id", id, "name", str(item, "Name"), "description", str(item, "Description"),
                "thumbnailUrl", str(item, "ThumbnailUrl") == null ? "" : str(item, "ThumbnailUrl"),
                "parleyId", id, "externalReference", str(u, "userId") + "_" + id, "type", str(item, "Type"), "friendlyType", str(item, "FriendlyType"),
                "dueDate", inPattern(str(item, "DueDate"), V4_DATE), "createdOn", inPattern(str(item, "CreatedOn"), V4_DATE),
                "startedOn", inPattern(str(p, "StartedOn"), V4_DATE), "completedOn", inPattern(str(p, "CompletedOn"), V4_DATE),
                "taskCompletionMode", item.has("_taskCompletionMode") ? str(item, "_taskCompletionMode") : "Unknown",
                "enrolmentStatus", str(p, "Enrolment"), "completion", str(p, "Completion"),
                "comments", comments, "userAttachments", array(p, "attachments"));
    }

    /** Submit (PendingApproval, or Completed for Manual tasks) or withdraw (Attempted) a task. */
    private static void taskStatus(Req r, Db db, JsonObject u, JsonObject item, JsonObject p, String to) {
        String from = str(p, "Completion");
        JsonObject target = target(u, "task", str(item, "Id"), null);
        if (!to.matches("PendingApproval|Attempted|Completed")) {
            r.send(400, error("InvalidCompletion", "Cannot set completion " + to));
            return;
        } else if (to.equals("Completed") && "ApprovalRequired".equals(str(item, "_taskCompletionMode"))) {
            r.send(400, error("ApprovalRequired", "This task is completed by its approver"));
            return;
        }
        db.setCompletion(u, item, to, null, null);
        db.cancelApprovals(target);
        if (to.equals("PendingApproval")) db.addApproval(u, "task", "Task submission", str(item, "Name"), target);
        stateComment(p, u, from, to);
        r.send(200, obj("completion", to));
    }

    /** Adds the "status changed" note the app shows among a task's notes. */
    static void stateComment(JsonObject p, JsonObject by, String from, String to) {
        array(p, "comments").add(comment(by, "Status changed to " + ("PendingApproval".equals(to) ? "Pending approval" : to), "stateUpdate",
                obj("to", to, "from", from, "type", "stateUpdate", "status", null, "fileId", null, "attachmentId", null)));
    }

    static JsonObject comment(JsonObject by, String text, String type, JsonObject data) {
        return obj("text", text, "type", type, "commenter", obj("reference", str(by, "userId"), "name", Db.displayName(by), "avatar", null),
                "timestamp", now(), "data", data, "reference", newId());
    }

    /** A file (Body: the Dossier id "/folder/xxxx+name") or an external learning activity (Body: its id) attached to a task. */
    private static void addAttachment(Req r, Db db, JsonObject u, JsonObject p, JsonObject b) {
        String body = ci(b, "Body");
        if (blank(body)) {
            r.send(400, error("BodyRequired", "The attachment has no body"));
            return;
        }
        String type = ci(b, "Type") == null ? "FileReference" : ci(b, "Type");
        boolean ela = type.equals("ELAReference");
        JsonObject activity = ela ? activity(db, u, body) : null;
        String name = ela ? (activity == null ? body : str(activity, "name")) : body.substring(Math.max(body.indexOf('+') + 1, body.lastIndexOf('/') + 1));
        String id = newId();
        JsonObject attachment = obj("id", id, "name", name, "type", type, "body", body,
                "timestamp", ci(b, "Timestamp") == null ? inPattern(now(), V4_DATE) : ci(b, "Timestamp"));
        array(p, "attachments").add(attachment);
        String kind = ela ? "elaAttachment" : "fileAttachment";
        array(p, "comments").add(comment(u, ela ? "Added the activity \"" + name + "\"." : "Added the file '" + name + "'.", kind,
                obj("type", kind, "status", "added", "fileId", body, "attachmentId", id)));
        r.send(201, attachment);
    }

    /** What an approval decides: a task, session, content enrolment or external learning activity of a user. */
    static JsonObject target(JsonObject u, String kind, String id, String sessionId) {
        JsonObject t = obj("user", str(u, "username"), "kind", kind, "id", id.toLowerCase());
        if (sessionId != null) t.addProperty("session", sessionId.toLowerCase());
        return t;
    }

    // ---- external learning ----

    static JsonObject activity(Db db, JsonObject u, String id) {
        for (JsonElement e : db.activities) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "id").equalsIgnoreCase(id) && str(a, "_user").equalsIgnoreCase(str(u, "username"))) return a;
        }
        return null;
    }

    /** The user's activities, read by plain Gson in the app, with their Dossier files and Parley comments. */
    private static void listActivities(Req r, Db db, JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.activities) {
            JsonObject a = e.getAsJsonObject();
            if (!str(a, "_user").equalsIgnoreCase(str(u, "username"))) continue;
            JsonObject o = pub(a).getAsJsonObject();
            for (String k : new String[] {"createdOn", "modifiedOn", "occurredOn"}) o.addProperty(k, inPattern(str(a, k), ELA_DATE));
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

    /** Creates (a == null) or saves an activity; a move to pendingapproval asks the user's approver. */
    private static void saveActivity(Req r, Db db, JsonObject u, JsonObject a) throws Exception {
        JsonObject b = r.jsonObject();
        JsonObject type = lookup(db, "externalLearningActivityTypes", ci(b, "TypeId"));
        JsonObject completion = lookup(db, "externalLearningActivityCompletionStates", ci(b, "CompletionStatusId"));
        String approvalId = ci(b, "ApprovalStatusId") == null ? "draft" : ci(b, "ApprovalStatusId");
        JsonObject approval = lookup(db, "externalLearningActivityApprovalStates", approvalId);
        if (type == null || completion == null || approval == null || blank(ci(b, "Name"))) {
            r.send(400, error("InvalidActivity", "Name, a known type, completion state and approval state are required"));
            return;
        }
        boolean created = a == null;
        if (created) {
            a = obj("id", newId(), "createdBy", Db.userRef(u), "createdOn", now(), "_user", str(u, "username"));
            db.activities.add(a);
        }
        String before = a.has("approvalStatus") ? str(a.getAsJsonObject("approvalStatus"), "id") : "draft";
        Float score = null;
        try {
            score = Float.valueOf(ci(b, "Score").trim());
        } catch (Exception e) {
            // no score
        }
        a.add("modifiedBy", Db.userRef(u));
        a.addProperty("modifiedOn", now());
        a.addProperty("name", ci(b, "Name"));
        a.addProperty("description", ci(b, "Description"));
        a.addProperty("keyLearning", ci(b, "KeyLearning"));
        a.addProperty("occurredOn", occurredOn(ci(b, "OccurredOn")));
        a.addProperty("score", score);
        a.add("type", obj("id", str(type, "id"), "name", str(type, "name")));
        a.add("completionStatus", completion);
        a.add("approvalStatus", approval);
        JsonObject target = target(u, "ela", str(a, "id"), null);
        if (!approvalId.equals(before)) {
            db.cancelApprovals(target);
            if (approvalId.equals("pendingapproval")) db.addApproval(u, "externalLearning", "External learning", str(a, "name"), target);
        }
        r.send(created ? 201 : 200, obj("id", str(a, "id")));
    }

    private static JsonObject lookup(Db db, String list, String id) {
        for (JsonElement e : db.root.getAsJsonObject("lookups").getAsJsonArray(list)) {
            if (str(e.getAsJsonObject(), "id").equalsIgnoreCase(String.valueOf(id))) return e.getAsJsonObject().deepCopy();
        }
        return null;
    }

    /** OccurredOn is Gson's default date text in the device's zone, e.g. "Jan 5, 2025, 10:00:00 AM". */
    private static String occurredOn(String text) {
        for (String pattern : new String[] {"MMM d, yyyy, h:mm:ss a", "MMM d, yyyy h:mm:ss a", "yyyy-MM-dd'T'HH:mm:ss"}) {
            try {
                return iso(new SimpleDateFormat(pattern, Locale.US).parse(text.replace('\u202f', ' ').replace('\u00a0', ' ')));
            } catch (Exception e) {
                // try the next pattern
            }
        }
        return now();
    }
}
