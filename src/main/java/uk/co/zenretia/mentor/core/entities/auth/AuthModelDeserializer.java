package uk.co.zenretia.mentor.core.entities.auth;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Chooses the concrete auth model from the JSON "type" field ("forms" or "auth0", any case). A
 * fresh Gson without this adapter is used so the call does not recurse.
 */
public class AuthModelDeserializer implements JsonDeserializer<AuthModelBase>
{
    @Override
    public AuthModelBase deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
    {
        JsonObject object = json.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString().toLowerCase(Locale.ENGLISH) : "";

        boolean auth0 = type.equals("auth0")
                || (type.isEmpty() && (object.has("clientID") || object.has("domain")));

        return new Gson().fromJson(json, auth0 ? Auth0Config.class : FormsAuth.class);
    }
}
