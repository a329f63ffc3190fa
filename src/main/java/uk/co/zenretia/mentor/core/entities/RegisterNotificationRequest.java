package uk.co.zenretia.mentor.core.entities;

import com.google.api.client.util.Key;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the gateway's register call: the push token, the learner's user id and the app scope.
 */
public class RegisterNotificationRequest {
    @Key public String token;
    @Key public String uid;
    @Key public String scope;

    public String getJsonString() {
        JSONObject json = new JSONObject();

        try {
            json.put("token", token);
            json.put("uid", uid);
            json.put("scope", scope);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }
}
