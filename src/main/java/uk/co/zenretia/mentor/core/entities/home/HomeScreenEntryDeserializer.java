/*
 * Turns one home-screen entry JSON object into the matching HomeScreenEntry subclass. It reads the
 * "type" string, upper-cases it in the English locale and looks it up in HomeScreenEntryType. A
 * second Gson, which knows only the UUID adapter, then fills the concrete class by reflection.
 * AppConfiguration registers this class for HomeScreenEntry, so each element of homeEntries passes
 * through here.
 */
package uk.co.zenretia.mentor.core.entities.home;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.UUID;

import uk.co.zenretia.mentor.core.approvals.ApprovalEntry;
import uk.co.zenretia.reachlib.UUIDDeserializer;

public class HomeScreenEntryDeserializer implements JsonDeserializer<HomeScreenEntry>
{
    /**
     * Configured once in the static block; deserialize creates a fresh Gson from it on each call.
     */
    private static final GsonBuilder gsonBuilder;

    static
    {
        gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(UUID.class, new UUIDDeserializer());
    }

    @Override
    public HomeScreenEntry deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
    {
        // Example: "whatsNew" becomes "WHATSNEW" and selects WhatsNewEntry. A missing "type" key
        // gives a NullPointerException, and a value with no matching constant makes valueOf throw
        // IllegalArgumentException. Locale.ENGLISH keeps the mapping stable on devices whose
        // locale upper-cases "i" to a dotted capital.
        HomeScreenEntryType type = HomeScreenEntryType.valueOf(
                json.getAsJsonObject().get("type").getAsString().toUpperCase(Locale.ENGLISH) );


        // This Gson has no HomeScreenEntry adapter, so asking it for a concrete subclass cannot
        // loop back into this method.
        Gson gson = gsonBuilder.create();

        HomeScreenEntry entry = null;

        switch (type)
        {
            case VIDEO:
                entry = gson.fromJson(json, VideoEntry.class);
                break;

            case MYLEARNING:
                entry = gson.fromJson(json, MyLearningEntry.class);
                break;

            case WHATSNEW:
                entry = gson.fromJson(json, WhatsNewEntry.class);
                break;

            case CATALOGUE:
                entry = gson.fromJson(json, CatalogueEntry.class);
                break;

            case EXTERNALLEARNING:
                entry = gson.fromJson(json, ExternalLearningEntry.class);
                break;

            case CONTENT:
                entry = gson.fromJson(json, ContentEntry.class);
                break;

            case RSSFEED:
                entry = gson.fromJson(json, RSSFeedEntry.class);
                break;

            case CONTACT:
                entry = gson.fromJson(json, ContactEntry.class);
                break;

            case CATEGORY:
                entry = gson.fromJson(json, CategoryEntry.class);
                break;

            case LINK:
                entry = gson.fromJson(json, LinkEntry.class);
                break;

            case REDIRECT:
                entry = gson.fromJson(json, RedirectEntry.class);
                break;

            case LEADERBOARD:
                entry = gson.fromJson(json, LeaderboardEntry.class);
                break;

            case APPROVAL:
                entry = gson.fromJson(json, ApprovalEntry.class);
                break;
        }

        return entry;
    }
}
