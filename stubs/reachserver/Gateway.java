// Replacement of the learning server, its gateway and LRS, for local runs and tests (not the real service).
package reachserver;

import static reachserver.ReachServer.array;
import static reachserver.ReachServer.child;
import static reachserver.ReachServer.error;
import static reachserver.ReachServer.newId;
import static reachserver.ReachServer.now;
import static reachserver.ReachServer.obj;
import static reachserver.ReachServer.pub;
import static reachserver.ReachServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import reachserver.ReachServer.Req;

/**
 * The gateway: Parley comments (/parley), notification registrations (/bump), Dossier files
 * (/dossier, with the host the app signed in to as a path segment, which is ignored here) and
 * approvals (/approvals).
 */
final class Gateway
{
    private Gateway()
    {
    }

    static void handle(Req r) throws Exception
    {
        Db db = ReachServer.db;
        if (r.is("GET", "/parley/comments/*"))
        {
            JsonArray list = comments(db, r.seg(3));
            r.send(200, obj("comments", list, "comments_total", list.size()));
        }
        else if (r.is("POST", "/parley/comments/*")) postComment(r, db);
        else if (r.is("POST", "/parley/count"))
        {
            JsonObject counts = new JsonObject();
            for (JsonElement id : r.json().getAsJsonArray())
            {
                counts.addProperty(id.getAsString(), comments(db, id.getAsString()).size());
            }
            r.send(200, counts);
        }
        else if (r.is("POST", "/bump/register"))
        {
            JsonObject b = r.jsonObject();
            if (str(b, "token") == null || str(b, "uid") == null)
            {
                r.send(400, error("TokenAndUidRequired", "token and uid are required"));
                return;
            }
            for (JsonElement e : db.registrations.deepCopy())
            {
                if (str(b, "token").equals(str(e.getAsJsonObject(), "token"))) db.registrations.remove(e);
            }
            db.registrations.add(b);
            r.empty(202);
        }
        else if (r.path.startsWith("/dossier/")) dossier(r, db);
        else if (r.path.startsWith("/approvals/") && r.method.equals("POST")) Approvals.handle(r, db, r.seg(2), r.jsonObject());
    }

    // ---- Parley ----

    static JsonArray comments(Db db, String entryId)
    {
        return array(db.parley, entryId.toLowerCase()).deepCopy();
    }

    private static void postComment(Req r, Db db) throws Exception
    {
        JsonObject b = r.jsonObject();
        String value = str(b, "comment");
        JsonElement commenter = b.get("commenter");
        if (value == null || commenter == null || commenter.isJsonNull())
        {
            r.send(400, error("CommentRequired", "comment and commenter are required"));
            return;
        }
        if (commenter.isJsonPrimitive())
        {
            commenter = JsonParser.parseString(commenter.getAsString());
        }
        JsonObject c = obj("datestamp", String.valueOf(System.currentTimeMillis()), "value", value,
                "reference", newId(), "commenter", commenter);
        array(db.parley, r.seg(3).toLowerCase()).add(c);
        r.send(201, c);
    }

    // ---- Dossier ----

    /** The files stored under a key and folder, as the app lists them. */
    static JsonArray files(Db db, String key, String folder)
    {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.dossier)
        {
            JsonObject f = e.getAsJsonObject();
            if (str(f, "_key").equalsIgnoreCase(key) && str(f, "reference").startsWith("/" + folder + "/")) out.add(pub(f));
        }
        return out;
    }

    private static JsonObject file(Db db, String key, String reference)
    {
        for (JsonElement e : db.dossier)
        {
            JsonObject f = e.getAsJsonObject();
            if (str(f, "_key").equalsIgnoreCase(key) && str(f, "reference").equals(reference)) return f;
        }
        return null;
    }

    private static void dossier(Req r, Db db) throws Exception
    {
        // /dossier/files/{host}/content-list/{key}/{folder}
        // /dossier/files/{host}/content/{key}/{folder}/          (POST: upload)
        // /dossier/files/{host}/content/{key}{reference}         (GET: redirect, DELETE)
        // /dossier/download/{key}{reference}                     (the redirect's target)
        boolean download = r.seg(2).equals("download");
        String key = download ? r.seg(3) : r.seg(5);
        int from = download ? 4 : 6;
        String reference = "/" + String.join("/", Arrays.copyOfRange(r.segs, Math.min(from, r.segs.length), r.segs.length));
        if (r.is("GET", "/dossier/files/*/content-list/*/*"))
        {
            JsonArray list = files(db, key, r.seg(6));
            r.send(200, obj("files", list, "files_total", list.size()));
        }
        else if (r.is("POST", "/dossier/files/*/content/*/*"))
        {
            upload(r, db, key, r.seg(6));
        }
        else if (!download && !r.seg(4).equals("content"))
        {
            r.notFound();
        }
        else if (file(db, key, reference) == null)
        {
            r.send(404, error("NotFound", "No such file: " + key + reference));
        }
        else if (download)
        {
            JsonObject f = file(db, key, reference);
            byte[] b = f.has("_file") ? Db.resource("content/" + str(f, "_file")) : db.uploads.get(key.toLowerCase() + reference);
            r.sendBytes(200, str(f, "contentType"), b);
        }
        else if (r.method.equals("GET"))
        {
            StringBuilder location = new StringBuilder("https://" + r.host() + "/dossier/download/" + key);
            for (String part : reference.substring(1).split("/"))
            {
                location.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            }
            r.redirect(location.toString());
        }
        else if (r.method.equals("DELETE"))
        {
            db.dossier.remove(file(db, key, reference));
            db.uploads.remove(key.toLowerCase() + reference);
            r.send(200, obj("deleted", reference));
        }
    }

    private static void upload(Req r, Db db, String key, String folder) throws Exception
    {
        Map<String, Part> parts = multipart(r);
        Part file = parts.get("file");
        if (file == null || file.filename == null)
        {
            r.send(400, error("FileRequired", "A multipart part named file is required"));
            return;
        }
        String reference = "/" + folder + "/" + newId().substring(0, 8) + "+" + file.filename;
        Part uploader = parts.get("uploader");
        JsonObject f = obj("_key", key, "reference", reference, "originalFileName", file.filename,
                "datestamp", String.valueOf(System.currentTimeMillis()), "contentSize", file.data.length,
                "contentType", file.type == null ? Db.mimeType(file.filename) : file.type,
                "uploader", obj("reference", uploader == null ? null : new String(uploader.data, StandardCharsets.UTF_8)));
        db.dossier.add(f);
        db.uploads.put(key.toLowerCase() + reference, file.data);
        r.send(201, obj("id", reference, "reference", reference));
    }

    /** One part of a multipart/form-data body. */
    private static final class Part
    {
        String name;
        String filename;
        String type;
        byte[] data;
    }

    private static Map<String, Part> multipart(Req r) throws Exception
    {
        Map<String, Part> parts = new HashMap<>();
        String contentType = String.valueOf(r.header("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) return parts;
        String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = r.body();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0)
        {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (headersEnd < 0 || next < 0) break;
            Part part = new Part();
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n"))
            {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:"))
                {
                    part.name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                }
                else if (lower.startsWith("content-type:"))
                {
                    part.type = line.substring(13).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headersEnd + 4, next);
            if (part.name != null) parts.put(part.name, part);
            pos = next + 2;
        }
        return parts;
    }

    private static String attribute(String header, String name)
    {
        int i = header.indexOf("; " + name + "=\"");
        if (i < 0) i = header.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int start = header.indexOf('"', i) + 1;
        return header.substring(start, header.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- Approvals ----

    /** /approvals/{ReadApprovals|AcceptApproval|RejectApproval|ReadComments|AddComment}. */
    static final class Approvals
    {
        private Approvals()
        {
        }

        static void handle(Req r, Db db, String action, JsonObject b)
        {
            String ref = str(child(b, "params"), "ref");
            JsonObject comment = b.has("comment") && b.get("comment").isJsonObject() ? b.getAsJsonObject("comment") : null;
            if (action.equals("ReadApprovals"))
            {
                JsonObject approver = db.user(ref);
                if (approver == null)
                {
                    r.send(404, error("UserNotFound", "No such approver: " + ref));
                    return;
                }
                JsonArray out = new JsonArray();
                for (JsonElement e : db.approvals)
                {
                    if (str(e.getAsJsonObject(), "_approver").equalsIgnoreCase(str(approver, "username"))) out.add(pub(e));
                }
                r.send(200, out);
                return;
            }
            JsonObject sent = b.has("approval") && b.get("approval").isJsonObject() ? b.getAsJsonObject("approval") : new JsonObject();
            JsonObject a = action.equals("AcceptApproval") || action.equals("RejectApproval")
                    ? find(db, str(sent, "ref")) : find(db, ref != null ? ref : str(sent, "ref"));
            if (a == null)
            {
                r.send(404, error("NotFound", "No such approval"));
            }
            else if (action.equals("ReadComments"))
            {
                r.send(200, array(a, "_comments"));
            }
            else if (action.equals("AddComment"))
            {
                if (comment == null || ReachApi.blank(str(comment, "value")))
                {
                    r.send(400, error("CommentRequired", "The comment is empty"));
                    return;
                }
                addComment(a, comment);
                r.send(200, pub(a));
            }
            else if (action.equals("AcceptApproval") || action.equals("RejectApproval"))
            {
                JsonObject approver = db.user(ref);
                if (approver == null || !str(approver, "username").equalsIgnoreCase(str(a, "_approver")))
                {
                    r.send(403, error("NotApprover", "This user cannot decide this approval"));
                }
                else if (!"Pending".equalsIgnoreCase(str(a, "status")))
                {
                    r.send(409, error("NotPending", "The approval is " + str(a, "status")));
                }
                else
                {
                    boolean accept = action.equals("AcceptApproval");
                    a.addProperty("status", accept ? "Approved" : "Rejected");
                    if (comment != null && !ReachApi.blank(str(comment, "value"))) addComment(a, comment);
                    decide(db, a, approver, accept);
                    r.send(200, pub(a));
                }
            }
            else
            {
                r.notFound();
            }
        }

        private static JsonObject find(Db db, String ref)
        {
            for (JsonElement e : db.approvals)
            {
                JsonObject a = e.getAsJsonObject();
                if (ref != null && (ref.equals(str(a, "ref")) || ref.equalsIgnoreCase(str(a, "key")))) return a;
            }
            return null;
        }

        private static void addComment(JsonObject a, JsonObject c)
        {
            array(a, "_comments").add(obj("value", str(c, "value"), "commenter_ref", str(c, "commenter_ref"),
                    "commenter_name", str(c, "commenter_name"), "date", now()));
        }

        /** Applies the decision to what was waiting for it: a task, a session, an enrolment or an activity. */
        private static void decide(Db db, JsonObject a, JsonObject approver, boolean accept)
        {
            JsonObject t = a.getAsJsonObject("_target");
            JsonObject u = t == null ? null : db.user(str(t, "user"));
            if (u == null) return;
            String kind = str(t, "kind");
            if (kind.equals("ela"))
            {
                JsonObject activity = ReachApi.activity(db, u, str(t, "id"));
                for (JsonElement e : db.root.getAsJsonObject("lookups").getAsJsonArray("externalLearningActivityApprovalStates"))
                {
                    if (activity != null && str(e.getAsJsonObject(), "id").equals(accept ? "approved" : "rejected"))
                    {
                        activity.add("approvalStatus", e.deepCopy());
                    }
                }
                return;
            }
            JsonObject item = db.item(str(t, "id"));
            JsonObject p = db.progress(u, str(t, "id"));
            if (kind.equals("task"))
            {
                String from = str(p, "Completion");
                if (accept) db.setCompletion(u, item, "Completed", null, null);
                else p.addProperty("Completion", "Rejected");
                ReachApi.stateComment(p, approver, from, str(p, "Completion"));
            }
            else if (kind.equals("content"))
            {
                p.addProperty("Enrolment", accept ? "Enrolled" : "NotEnrolled");
            }
            else if (kind.equals("session"))
            {
                JsonObject mine = child(child(p, "Sessions"), str(t, "session"));
                mine.addProperty("Enrolment", accept ? "Enrolled" : "NotEnrolled");
                mine.addProperty("Status", accept ? "Attending" : "NotAttending");
                for (JsonElement s : item.getAsJsonArray("Sessions"))
                {
                    JsonObject session = s.getAsJsonObject();
                    if (!accept && str(session, "Id").equalsIgnoreCase(str(t, "session")))
                    {
                        session.addProperty("AvailableSeats", session.get("AvailableSeats").getAsInt() + 1);
                    }
                }
            }
        }
    }
}
