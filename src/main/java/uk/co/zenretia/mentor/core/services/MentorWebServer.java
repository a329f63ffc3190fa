/*
 * Routes each HTTP request by path prefix. Paths under /tincan/ go to a small xAPI handler backed
 * by TinCanCacheService, paths under /content/ are rewritten and handed to the file server, and
 * anything else gets not found. The xAPI handler answers about, statements (POST or PUT) and
 * activities/state (PUT, POST or GET); responses built by json and noContent carry the
 * X-Experience-API-Version header. An exception thrown in any xAPI call becomes a 400 carrying the
 * exception text.
 */
package uk.co.zenretia.mentor.core.services;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;
import uk.co.zenretia.mentor.core.xapi.TinCanCacheService;
import uk.co.zenretia.reachlib.ActivityState;
import uk.co.zenretia.reachlib.AgentState;

/**
 * The local course server: serves the installed course under /content/ and acts as the course's
 * xAPI endpoint under /tincan/, keeping statements and activity states in the
 * {@link TinCanCacheService} until they are synced with the LRS.
 */
public class MentorWebServer extends SimpleWebServer {

    private static final String TAG = "MWS";
    private static final String CONTENT = "/content";
    private static final String TINCAN = "/tincan/";

    private final TinCanCacheService tinCanCacheService;

    public MentorWebServer(TinCanCacheService tinCanCacheService, String host, int port, File root, boolean quiet) {
        super(host, port, root, quiet);
        this.tinCanCacheService = tinCanCacheService;
    }

    @Override
    public Response serve(final IHTTPSession session) {
        String uri = session.getUri();

        // The prefix includes the slash, so a bare "/tincan" falls through to not found.
        if (uri.startsWith(TINCAN)) {
            try {
                // For example "/tincan/activities/state" becomes the resource "activities/state".
                return serveTinCan(uri.substring(TINCAN.length()), session);
            } catch (Exception e) {
                Log.e(TAG, "Error in xAPI call " + uri, e);
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
            }
        } else if (uri.startsWith(CONTENT + "/")) {
            // Only "/content" is cut, keeping the leading slash: "/content/course/index.html" is
            // served as "/course/index.html" under the server's root folder.
            return super.serve(new ContentSession(session, uri.substring(CONTENT.length())));
        }

        return getNotFoundResponse();
    }

    private Response serveTinCan(String resource, IHTTPSession session) throws Exception {
        Method method = session.getMethod();
        Map<String, String> parms = session.getParms();

        if (resource.equals("about")) {
            // A fixed version document, returned for any method.
            return json(Response.Status.OK, "{\"version\":[\"1.0.0\"]}");

        } else if (resource.equals("statements") && (method == Method.POST || method == Method.PUT)) {
            String body = readBody(session).trim();
            // The body may be a single statement object or an array; both end up as an array.
            JSONArray statements = body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));

            List<String> statementsJson = new ArrayList<>();
            JSONArray ids = new JSONArray();
            for (int i = 0; i < statements.length(); i++) {
                JSONObject statement = statements.getJSONObject(i);
                if (!statement.has("id")) {
                    // A statement with no id takes the statementId query parameter if one is
                    // given, or else a random UUID.
                    statement.put("id", parms.containsKey("statementId") ? parms.get("statementId") : UUID.randomUUID().toString());
                }
                ids.put(statement.getString("id"));
                statementsJson.add(statement.toString());
            }
            // All statements go to the cache in one call, after ids are set, so the ids returned
            // match the ones stored.
            tinCanCacheService.addStatements(statementsJson);

            // PUT answers 204 with no body; POST answers 200 with the ids as a JSON array, e.g.
            // ["a1","b2"].
            return method == Method.PUT ? noContent() : json(Response.Status.OK, ids.toString());

        } else if (resource.equals("activities/state")) {
            String activityId = parms.get("activityId");
            String stateId = parms.get("stateId");

            if (method == Method.PUT || method == Method.POST) {
                // The body is stored as raw text under the activity and state ids without being
                // parsed; PUT and POST are handled the same way.
                tinCanCacheService.setState(activityId, stateId, readBody(session));
                return noContent();
            } else if (method == Method.GET) {
                AgentState agentState = tinCanCacheService.GetAgentStateForActivityId(activityId);

                // Without a stateId the GET lists the activity's state ids, or an empty array when
                // it has none.
                if (stateId == null) {
                    JSONArray stateIds = new JSONArray();
                    if (agentState != null) {
                        for (String id : agentState.states.keySet()) stateIds.put(id);
                    }
                    return json(Response.Status.OK, stateIds.toString());
                }

                // A missing agent state, state or document all give a 404.
                ActivityState state = agentState == null ? null : agentState.states.get(stateId);
                if (state == null || state.document == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
                }
                // The content type is the one stored with the document.
                return newFixedLengthResponse(Response.Status.OK, state.documentType.toString(), state.document);
            }
        }

        // Any other resource or method, such as GET on statements, ends here with an empty 404.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
    }

    private Response json(Response.IStatus status, String body) {
        Response response = newFixedLengthResponse(status, "application/json", body);
        response.addHeader("X-Experience-API-Version", "1.0.0");
        return response;
    }

    private Response noContent() {
        Response response = newFixedLengthResponse(Response.Status.NO_CONTENT, MIME_PLAINTEXT, "");
        response.addHeader("X-Experience-API-Version", "1.0.0");
        return response;
    }

    /**
     * Reads the request body (Content-Length bytes) as UTF-8.
     */
    private String readBody(IHTTPSession session) throws IOException {
        // The header is looked up in lower case, the form in which NanoHTTPD stores header names.
        String lengthHeader = session.getHeaders().get("content-length");
        // With no header the length is 0 and the body is empty; a non-numeric value throws, and
        // serve turns that into a 400.
        int length = lengthHeader == null ? 0 : Integer.parseInt(lengthHeader.trim());

        InputStream in = session.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Each read is capped at the bytes still expected, so it never reads past the body into
        // the connection, and it stops early at end of stream; for example a length of 10000 reads
        // 8192 and then 1808.
        while (length > 0 && (read = in.read(buffer, 0, Math.min(buffer.length, length))) != -1) {
            out.write(buffer, 0, read);
            length -= read;
        }
        return out.toString("UTF-8");
    }

    /**
     * A request under /content/ seen by the file server as a request for the same path under the
     * installation folder.
     */
    private static class ContentSession implements IHTTPSession {

        /**
         * Every call is passed to the wrapped session except getUri.
         */
        private final IHTTPSession session;
        private final String uri;

        ContentSession(IHTTPSession session, String uri) {
            this.session = session;
            this.uri = uri;
        }

        @Override public void execute() throws IOException { session.execute(); }
        @Override public CookieHandler getCookies() { return session.getCookies(); }
        @Override public Map<String, String> getHeaders() { return session.getHeaders(); }
        @Override public InputStream getInputStream() { return session.getInputStream(); }
        @Override public Method getMethod() { return session.getMethod(); }
        @Override @SuppressWarnings("deprecation") public Map<String, String> getParms() { return session.getParms(); }
        @Override public Map<String, List<String>> getParameters() { return session.getParameters(); }
        @Override public String getQueryParameterString() { return session.getQueryParameterString(); }
        /**
         * The only answer that changes: the file server sees the path without "/content".
         */
        @Override public String getUri() { return uri; }
        @Override public void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException { session.parseBody(files); }
        @Override public String getRemoteIpAddress() { return session.getRemoteIpAddress(); }
        @Override public String getRemoteHostName() { return session.getRemoteHostName(); }
    }
}
