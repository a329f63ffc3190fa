/*
 * Blocking client for an xAPI learning record store, built on the Google HTTP client with Gson
 * parsing. The constructor keeps only the host of the given address and creates a request factory
 * whose requests parse JSON. Each method builds an https URL on that host and adds the xAPI
 * version and Authorization headers through populateRequest. It then executes the request
 * synchronously and maps the reply into a response type, an id list or AgentStates. Calls throw
 * IOException on network or HTTP failure and block, so they belong off the Android main thread.
 */
package uk.co.zenretia.reachlib.tincan;

import android.net.Uri;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.zenretia.reachlib.AgentStates;
import uk.co.zenretia.reachlib.GamificationItems.LeaderboardResponse;
import uk.co.zenretia.reachlib.GamificationItems.UserAwardResponse;
import uk.co.zenretia.reachlib.GamificationItems.UserPointsResponse;

public class LRS {

    static final String TAG = "LRS";
    static final String PROTOCOL = "https";
    static final Boolean DEBUG = true;
    public String HostName;
    public String AuthToken;

    final HttpTransport transport;
    final HttpRequestFactory factory;

    static final GsonBuilder gsonBuilder = new GsonBuilder();
    final GsonFactory jsonFactory = new GsonFactory();

    /**
     * hostName must carry a scheme for Uri.parse to find a host. Any path or port in it is
     * dropped, so every request goes to that host on the default https port.
     */
    public LRS(String hostName, String authToken) {

        Uri url = Uri.parse(hostName);
        this.HostName = url.getHost();
        this.AuthToken = authToken;

        this.transport = new NetHttpTransport();

        this.factory = transport.createRequestFactory(new HttpRequestInitializer(){
            @Override
            public void initialize(HttpRequest request) throws IOException {
                request.setParser(new JsonObjectParser(jsonFactory));
             }
        });

        // With DEBUG fixed to true, each construction sets the HTTP transport logger to ALL.
        if(DEBUG){
            Logger.getLogger(HttpTransport.class.getName()).setLevel(Level.ALL);
        }
    }

    /**
     * Only activityId is URL-encoded, while profileId goes into the query as given, so it must
     * already be query-safe. Example: activity "a b" is sent as "a+b".
     */
    public LeaderboardResponse GetLeaderboard(String activityId, String profileId) throws IOException {

        String formatString = "profileId=%s&activityId=%s";

        //java.net.URLEncoder encodes space chars with + as used in forms
        activityId = URLEncoder.encode(activityId, "UTF-8");

        String queryString = String.format(formatString, profileId, activityId);
        String uriString = String.format("%s://%s/activities/profile?%s", PROTOCOL, this.HostName, queryString);


        GenericUrl genericUrl = new GenericUrl(uriString);

        HttpRequest request = this.factory.buildGetRequest(genericUrl);

        populateRequest(request);

        HttpResponse response = request.execute();

        return response.parseAs(LeaderboardResponse.class);
    }

    /**
     * Both values are encoded, so an agent given as JSON such as {"a":1} is sent as
     * %7B%22a%22%3A1%7D.
     */
    public UserPointsResponse GetPointsAndAwardsForUser(String agent, String profileId) throws IOException {
        String formatString = "profileId=%s&agent=%s";
        String queryString = String.format(formatString, URLEncoder.encode(profileId, "UTF-8"), URLEncoder.encode(agent, "UTF-8"));
        String uriString = String.format("%s://%s/agents/profile?%s", PROTOCOL, this.HostName, queryString);

        HttpRequest request = this.factory.buildGetRequest(new GenericUrl(uriString));
        populateRequest(request);
        HttpResponse response = request.execute();
        return response.parseAs(UserPointsResponse.class);
    }

    /**
     * awardId is used as the complete request URL, so callers pass an absolute address rather than
     * a bare id.
     */
    public UserAwardResponse getUserAward(String awardId) throws IOException {
        HttpRequest request = this.factory.buildGetRequest(new GenericUrl(awardId));
        populateRequest(request);
        HttpResponse response = request.execute();
        return response.parseAs(UserAwardResponse.class);
    }

    /**
     * Each string is parsed into a JSON object first, so a malformed or non-object statement
     * throws before anything is sent. An empty collection posts "[]". The list's toString joins
     * the objects with ", ", which still forms a valid JSON array.
     */
    public Collection<String> PostStatements(Collection<String> statements) throws IOException {

        JsonParser jsonParser = new JsonParser();
        ArrayList<JsonObject> arrStatements = new ArrayList<>();
        for (String stm : statements) {
            JsonObject jsonObj = jsonParser.parse(stm).getAsJsonObject();
            arrStatements.add(jsonObj);
        }

        HttpRequest request = this.factory.buildPostRequest(
                new StatementsUrl(this.HostName),
                new ByteArrayContent("application/json", arrStatements.toString().getBytes()));

        populateRequest(request);

        HttpResponse response = request.execute();

        String statementsString = response.parseAsString();

        // The reply must be a JSON array of id strings; they are returned in the order the server
        // lists them.
        JsonArray ids = jsonParser.parse(statementsString).getAsJsonArray();
        java.util.ArrayList<String> statementIds=new java.util.ArrayList<>();
        for(JsonElement jsonStatementId: ids){
            statementIds.add(jsonStatementId.getAsString());
        }
        return statementIds;
    }

    public AgentStates PostAgentStates(String agent, AgentStates states) throws IOException {
        String formatString = "agent=%s";
        String queryString = String.format(formatString, URLEncoder.encode(agent, "UTF-8"));
        // Formatting the StateUrl with %s uses its string form, with scheme, host and the
        // /agent/states path, and the encoded agent query is appended to it.
        String uriString = String.format("%s?%s", new StateUrl(this.HostName), queryString);

        HttpRequest request = this.factory.buildPostRequest(
                new GenericUrl(uriString),
                ByteArrayContent.fromString("application/json", states.toJSONObject().toString()));

        populateRequest(request);

        HttpResponse response = request.execute();
        // The result is built from the raw reply text rather than from the states that were sent.
        return new AgentStates(response.parseAsString());
    }

    public AgentStates GetAgentStates(String agent) throws IOException {
        String formatString = "agent=%s";
        String queryString = String.format(formatString, URLEncoder.encode(agent, "UTF-8"));
        String uriString = String.format("%s?%s", new StateUrl(this.HostName), queryString);

        HttpRequest request = this.factory.buildGetRequest(new GenericUrl(uriString));
        populateRequest(request);
        HttpResponse response = request.execute();
        return new AgentStates(response.parseAsString());
    }

    /**
     * AuthToken becomes the whole Authorization header value with no scheme prefix added, and
     * every request declares xAPI version 1.0.
     */
    private void populateRequest(HttpRequest request){
        request.getHeaders().set("x-experience-api-version", "1.0");
        request.getHeaders().setAuthorization(this.AuthToken);
    }

    private static class StateUrl extends GenericUrl {
        public StateUrl(String hostname) {
            setScheme(PROTOCOL); //we only use https
            setHost(hostname);
            // The leading empty part makes GenericUrl start the path with a slash, giving
            // /agent/states.
            setPathParts(Arrays.asList("","agent", "states"));
        }
    }


    private static class StatementsUrl extends GenericUrl {
        public StatementsUrl(String hostname) {
            setScheme(PROTOCOL); //we only use https
            setHost(hostname);
            setPathParts(Arrays.asList("","statements"));
        }
    }
}
