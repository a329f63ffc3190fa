// Replacement of the learning server, its gateway and LRS, for local runs and tests (not the real service).
package reachserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import reachserver.ReachServer.Req;

/**
 * The gateway: Parley comments (/parley), notification registrations (/bump), Dossier files
 * (/dossier; the host the app signed in to is a path segment, ignored here) and approvals
 * (/approvals). The status codes are the ones the app insists on (201, 202, 200).
 */
final class Gateway extends Service {
    static void handle(Req r) throws Exception {
        Db db = db();
        if (r.is("GET", "/parley/comments/*")) {
            JsonArray list = comments(db, r.seg(3));
            r.send(200, obj("comments", list, "comments_total", list.size()));
        } else if (r.is("POST", "/parley/comments/*")) {
            // {"commenter": "<commenter JSON as text>", "comment": "{\"type\":\"default\",\"text\":...}"}
            JsonObject b = r.jsonObject();
            JsonElement commenter = b.get("commenter");
            if (str(b, "comment") == null || commenter == null || commenter.isJsonNull()) {
                r.send(400, error("CommentRequired", "comment and commenter are required"));
                return;
            }
            JsonObject c = obj("datestamp", String.valueOf(System.currentTimeMillis()), "value", str(b, "comment"), "reference", newId(),
                    "commenter", commenter.isJsonPrimitive() ? JsonParser.parseString(commenter.getAsString()) : commenter);
            array(db.parley, r.seg(3).toLowerCase()).add(c);
            r.send(201, c);
        } else if (r.is("POST", "/parley/count")) {
            JsonObject counts = new JsonObject();
            for (JsonElement id : r.json().getAsJsonArray()) counts.addProperty(id.getAsString(), comments(db, id.getAsString()).size());
            r.send(200, counts);
        } else if (r.is("POST", "/bump/register")) {
            JsonObject b = r.jsonObject();
            if (str(b, "token") == null || str(b, "uid") == null) {
                r.send(400, error("TokenAndUidRequired", "token and uid are required"));
                return;
            }
            for (JsonElement e : db.registrations.deepCopy()) {
                if (str(b, "token").equals(str(e.getAsJsonObject(), "token"))) db.registrations.remove(e);
            }
            db.registrations.add(b);
            r.empty(202);
        } else if (r.path.startsWith("/dossier/")) dossier(r, db);
        else if (r.path.startsWith("/approvals/") && r.method.equals("POST")) approvals(r, db, r.seg(2), r.jsonObject());
    }

    static JsonArray comments(Db db, String entryId) {
        return array(db.parley, entryId.toLowerCase()).deepCopy();
    }

    // ---- Dossier ----

    /** The files kept under a key and folder, as the app lists them. */
    static JsonArray files(Db db, String key, String folder) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.dossier) {
            JsonObject f = e.getAsJsonObject();
            if (str(f, "_key").equalsIgnoreCase(key) && str(f, "reference").startsWith("/" + folder + "/")) out.add(pub(f));
        }
        return out;
    }

    private static JsonObject file(Db db, String key, String reference) {
        for (JsonElement e : db.dossier) {
            JsonObject f = e.getAsJsonObject();
            if (str(f, "_key").equalsIgnoreCase(key) && str(f, "reference").equals(reference)) return f;
        }
        return null;
    }

    /**
     * GET  /dossier/files/{host}/content-list/{key}/{folder}    the list
     * POST /dossier/files/{host}/content/{key}/{folder}/        upload (multipart: file, uploader); its id is the reference
     * GET  /dossier/files/{host}/content/{key}{reference}       redirect to the download; DELETE removes it
     * GET  /dossier/download/{key}{reference}                   the file
     */
    private static void dossier(Req r, Db db) throws Exception {
        boolean download = r.seg(2).equals("download");
        String key = download ? r.seg(3) : r.seg(5);
        String reference = "/" + String.join("/", Arrays.copyOfRange(r.segs, Math.min(download ? 4 : 6, r.segs.length), r.segs.length));
        JsonObject f = file(db, key, reference);
        if (r.is("GET", "/dossier/files/*/content-list/*/*")) {
            JsonArray list = files(db, key, r.seg(6));
            r.send(200, obj("files", list, "files_total", list.size()));
        } else if (r.is("POST", "/dossier/files/*/content/*/*")) {
            Map<String, Part> parts = multipart(r);
            Part file = parts.get("file");
            if (file == null || file.filename == null) {
                r.send(400, error("FileRequired", "A multipart part named file is required"));
                return;
            }
            reference = "/" + r.seg(6) + "/" + newId().substring(0, 8) + "+" + file.filename.replaceAll("[^\\w. -]", "_");
            Part uploader = parts.get("uploader");
            db.dossier.add(obj("_key", key, "reference", reference, "originalFileName", file.filename,
                    "datestamp", String.valueOf(System.currentTimeMillis()), "contentSize", file.data.length,
                    "contentType", file.type == null ? Db.mimeType(file.filename) : file.type,
                    "uploader", obj("reference", uploader == null ? null : new String(uploader.data, StandardCharsets.UTF_8))));
            db.uploads.put(key.toLowerCase() + reference, file.data);
            r.send(201, obj("id", reference, "reference", reference));
        } else if (f == null || !download && !r.seg(4).equals("content")) {
            r.send(404, error("NotFound", "No such file: " + key + reference));
        } else if (download) {
            r.bytes(200, str(f, "contentType"), f.has("_file") ? Db.resource("content/" + str(f, "_file")) : db.uploads.get(key.toLowerCase() + reference));
        } else if (r.method.equals("GET")) {
            StringBuilder location = new StringBuilder("https://" + r.host() + "/dossier/download/" + key);
            for (String part : reference.substring(1).split("/")) location.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            r.redirect(location.toString());
        } else if (r.method.equals("DELETE")) {
            db.dossier.remove(f);
            db.uploads.remove(key.toLowerCase() + reference);
            r.send(200, obj("deleted", reference));
        }
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String filename;
        String type;
        byte[] data;
    }

    /** Splits a multipart/form-data body into its parts by name (ISO-8859-1 keeps the bytes as they are). */
    private static Map<String, Part> multipart(Req r) throws Exception {
        Map<String, Part> parts = new HashMap<>();
        String boundary = String.valueOf(r.header("Content-Type")).replaceFirst(".*boundary=\"?([^\";]+).*", "$1");
        for (String chunk : ("\r\n" + new String(r.body(), StandardCharsets.ISO_8859_1)).split("\r\n--" + Pattern.quote(boundary))) {
            int end = chunk.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String headers = new String(chunk.substring(0, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
            Part part = new Part();
            part.filename = file.find() ? file.group(1) : null;
            part.type = type.find() ? type.group(1) : null;
            part.data = chunk.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (name.find()) parts.put(name.group(1), part);
        }
        return parts;
    }

    // ---- Approvals ----

    /**
     * ReadApprovals {params{ref: approver's UserId}}; ReadComments {params{ref: key}};
     * AddComment {params{ref}, approval, comment}; AcceptApproval and RejectApproval {params{ref: approver's UserId}, approval, comment}.
     */
    private static void approvals(Req r, Db db, String action, JsonObject b) {
        String ref = str(child(b, "params"), "ref");
        JsonObject sent = child(b, "approval");
        JsonObject comment = child(b, "comment");
        boolean decide = action.equals("AcceptApproval") || action.equals("RejectApproval");
        JsonObject a = find(db, decide || ref == null ? str(sent, "ref") : ref);
        JsonObject approver = db.user(ref);
        if (action.equals("ReadApprovals")) {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonElement e : db.approvals) {
                if (approver != null && str(e.getAsJsonObject(), "_approver").equals(str(approver, "username"))) mine.add(pub(e).getAsJsonObject());
            }
            mine.sort((x, y) -> str(y, "date").compareTo(str(x, "date")));
            r.send(approver == null ? 404 : 200, GSON.toJsonTree(mine));
        } else if (a == null) {
            r.send(404, error("NotFound", "No such approval"));
        } else if (action.equals("ReadComments")) {
            r.send(200, array(a, "_comments"));
        } else if (action.equals("AddComment")) {
            if (blank(str(comment, "value"))) r.send(400, error("CommentRequired", "The comment is empty"));
            else r.send(200, addComment(a, comment));
        } else if (decide && (approver == null || !str(approver, "username").equals(str(a, "_approver")))) {
            r.send(403, error("NotApprover", "This user cannot decide this approval"));
        } else if (decide && !"Pending".equals(str(a, "status"))) {
            r.send(409, error("NotPending", "The approval is " + str(a, "status")));
        } else if (decide) {
            boolean accept = action.equals("AcceptApproval");
            a.addProperty("status", accept ? "Approved" : "Rejected");
            if (!blank(str(comment, "value"))) addComment(a, comment);
            apply(db, a.getAsJsonObject("_target"), approver, accept);
            r.send(200, pub(a));
        }
    }

    private static JsonObject find(Db db, String ref) {
        for (JsonElement e : db.approvals) {
            JsonObject a = e.getAsJsonObject();
            if (ref != null && (ref.equals(str(a, "ref")) || ref.equalsIgnoreCase(str(a, "key")))) return a;
        }
        return null;
    }

    private static JsonObject addComment(JsonObject a, JsonObject c) {
        JsonObject added = obj("value", str(c, "value"), "commenter_ref", str(c, "commenter_ref"), "commenter_name", str(c, "commenter_name"), "date", now());
        array(a, "_comments").add(added);
        return added;
    }

    /** Applies a decision to what waited for it: a task, a session booking, a content enrolment or an activity. */
    private static void apply(Db db, JsonObject t, JsonObject approver, boolean accept) {
        JsonObject u = t == null ? null : db.user(str(t, "user"));
        if (u == null) return;
        String kind = str(t, "kind");
        if (kind.equals("ela")) {
            JsonObject activity = ReachApi.activity(db, u, str(t, "id"));
            for (JsonElement e : db.root.getAsJsonObject("lookups").getAsJsonArray("externalLearningActivityApprovalStates")) {
                if (activity != null && str(e.getAsJsonObject(), "id").equals(accept ? "approved" : "rejected")) activity.add("approvalStatus", e.deepCopy());
            }
            return;
        }
        JsonObject item = db.item(str(t, "id"));
        JsonObject p = db.progress(u, str(t, "id"));
        if (kind.equals("task")) {
            String from = str(p, "Completion");
            db.setCompletion(u, item, accept ? "Completed" : "Rejected", null, null);
            ReachApi.stateComment(p, approver, from, str(p, "Completion"));
        } else if (kind.equals("content")) {
            p.addProperty("Enrolment", accept ? "Enrolled" : "NotEnrolled");
        } else if (kind.equals("session")) {
            JsonObject mine = child(child(p, "Sessions"), str(t, "session"));
            mine.addProperty("Enrolment", accept ? "Enrolled" : "NotEnrolled");
            mine.addProperty("Status", accept ? "Attending" : "NotAttending");
            for (JsonElement s : item.getAsJsonArray("Sessions")) {
                JsonObject session = s.getAsJsonObject();
                if (!accept && str(session, "Id").equalsIgnoreCase(str(t, "session"))) {
                    session.addProperty("AvailableSeats", session.get("AvailableSeats").getAsInt() + 1);
                }
            }
        }
    }
}
