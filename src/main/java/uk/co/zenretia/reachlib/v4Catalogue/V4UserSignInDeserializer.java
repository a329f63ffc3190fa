/*
 * Turns a sign-in JSON object into a V4UserSignInResponse by hand. userId is read from the top
 * level, then agent, authToken and endpoint are copied from the nested lrsConfig object into a new
 * V4LrsConfig.
 */
package uk.co.zenretia.reachlib.v4Catalogue;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class V4UserSignInDeserializer implements JsonDeserializer<V4UserSignInResponse> {

    private static final GsonBuilder gsonBuilder = new GsonBuilder();

    static {
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        gsonBuilder.registerTypeAdapter(V4UserSignInResponse.class, new V4UserSignInDeserializer());
    }

    @Override
    public V4UserSignInResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        V4UserSignInResponse signInResponse = new V4UserSignInResponse();

        JsonObject v4UserSignInJsonObject = (JsonObject) json;

        // Throws if the key is absent or its value cannot be read as a string.
        signInResponse.userId = v4UserSignInJsonObject.get("userId").getAsString();

        // A missing lrsConfig key throws NullPointerException, and a JSON null or non-object value
        // makes getAsJsonObject throw IllegalStateException, so no partial response is returned.
        JsonObject lrsConfigJsonObject = v4UserSignInJsonObject.get("lrsConfig").getAsJsonObject();

        signInResponse.lrsConfig = new V4LrsConfig();
        signInResponse.lrsConfig.agent = lrsConfigJsonObject.get("agent").getAsString();
        signInResponse.lrsConfig.authToken = lrsConfigJsonObject.get("authToken").getAsString();
        signInResponse.lrsConfig.endpoint = lrsConfigJsonObject.get("endpoint").getAsString();

        return signInResponse;
    }
}
