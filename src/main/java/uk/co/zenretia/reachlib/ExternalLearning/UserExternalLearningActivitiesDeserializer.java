/*
 * Builds a UserExternalLearningActivities by hand from a JSON object. deserialize walks the items
 * array and parses each element into an ExternalLearningActivity with a plain Gson instance. It
 * then copies total, limit and offset as ints. Items keep their array order, and no sorting is
 * done.
 */
package uk.co.zenretia.reachlib.ExternalLearning;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import uk.co.zenretia.reachlib.DateDeserializer;
import uk.co.zenretia.reachlib.UUIDDeserializer;

public class UserExternalLearningActivitiesDeserializer implements JsonDeserializer<UserExternalLearningActivities> {

    private static final GsonBuilder gsonBuilder;
    static {
        gsonBuilder = new GsonBuilder();
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        gsonBuilder.registerTypeAdapter(UserExternalLearningActivities.class, new UserExternalLearningActivitiesDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(UUID.class, new UUIDDeserializer());
    }

    @Override
    public UserExternalLearningActivities deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {

        UserExternalLearningActivities activities = new UserExternalLearningActivities();

        // A default Gson with no custom adapters: item JSON keys must match the Java field names
        // exactly, because Gson does not read @Key annotations.
        Gson gson = new GsonBuilder().create();

        // The cast throws ClassCastException if the top-level JSON is not an object.
        JsonObject jsonobject = (JsonObject)json;

        ArrayList<ExternalLearningActivity> items = new ArrayList<ExternalLearningActivity>();

        // If items is absent, get returns null and getAsJsonArray throws NullPointerException; an
        // empty array yields an empty list.
        JsonElement jItems = jsonobject.get("items");
        JsonArray jitemsArray = jItems.getAsJsonArray();
        Iterator<JsonElement> iterator = jitemsArray.iterator();

        while (iterator.hasNext()) {
            JsonElement jElement = iterator.next();

            ExternalLearningActivity activity = gson.fromJson(jElement, ExternalLearningActivity.class);

            items.add(activity);

        }

        activities.items = items;
        // Each of these keys must be present, or get returns null and the call throws
        // NullPointerException.
        activities.total = jsonobject.get("total").getAsInt();
        activities.limit = jsonobject.get("limit").getAsInt();
        activities.offset = jsonobject.get("offset").getAsInt();

        return  activities;

    }
}
