/*
 * Picks the concrete catalogue item class from the JSON "Type" value and parses the whole object
 * as that class. The shared builder reads keys in upper camel case and uses the project's Date and
 * UUID adapters.
 */
package uk.co.zenretia.reachlib.Catalogue;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import uk.co.zenretia.reachlib.DateDeserializer;
import uk.co.zenretia.reachlib.Events.EventUserCatalogueItem;
import uk.co.zenretia.reachlib.UUIDDeserializer;

public class UserCatalogueItemDeserializer implements JsonDeserializer<UserCatalogueItem>
{
    /**
     * Configured once in the static block; each deserialize call creates a new Gson from it.
     */
    private static final GsonBuilder gsonBuilder = new GsonBuilder();

    static
    {
        // Java field names gain a capital first letter as JSON keys, so name reads "Name" and
        // sHA1Hash reads "SHA1Hash".
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        // Gson applies this only to the exact type UserCatalogueItem, so the fromJson calls below
        // on subclasses do not recurse into this method.
        gsonBuilder.registerTypeAdapter(UserCatalogueItem.class,
                new UserCatalogueItemDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class,
                new DateDeserializer());
        gsonBuilder.registerTypeAdapter(UUID.class,
                new UUIDDeserializer());
    }

    /**
     * Due to the nature of the possible ContentTypes, this method will return a subtype
     * of UserCatalogueItem
     */
    @Override
    public UserCatalogueItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
    {

        // "tincan" becomes TINCAN. Locale.ENGLISH keeps case mapping independent of the device
        // locale. A missing Type key throws NullPointerException, and a name that is not a
        // constant makes valueOf throw IllegalArgumentException.
        ContentType type = ContentType.valueOf(json.getAsJsonObject()
                .get("Type").getAsString().toUpperCase(Locale.ENGLISH));
        Gson gson = gsonBuilder.create();

        UserCatalogueItem userCatalogueItem;

        switch (type)
        {
        case SCORM:
            userCatalogueItem = gson.fromJson(json, ScormUserCatalogueItem.class);
            break;
        case FILE:
            userCatalogueItem = gson.fromJson(json, FileCatalogueItem.class);
            break;
        case LINK:
            userCatalogueItem = gson.fromJson(json, LinkCatalogueItem.class);
            break;
        case CURRICULUM:
            userCatalogueItem = gson.fromJson(json, CurriculumUserCatalogueItem.class);
            break;
        case TINCAN:
            userCatalogueItem = gson.fromJson(json, TinCanCatalogueItem.class);
            break;
        case EVENT:
            userCatalogueItem = gson.fromJson(json, EventUserCatalogueItem.class);
            break;
        case TASK:
            userCatalogueItem = gson.fromJson(json, TaskCatalogueItem.class);
            break;
        // Only UNKNOWN reaches this branch, so such items come back as null.
        default:
            userCatalogueItem = null;
            break;
        }

        return userCatalogueItem;
    }
}
