/*
 * Builds a V4CatalogueEntry from a JSON object by reading each key by hand. Plain strings and the
 * UUID come straight from the object. Dates go through parseDate and the shared UTC formatter.
 * Enum fields, comments and attachments go through a plain Gson, so their @SerializedName values
 * apply. The comments and userAttachments arrays become lists through two helpers that keep array
 * order, and supportingFiles is never set here, so it stays null on each returned entry.
 */
package uk.co.zenretia.reachlib.v4Catalogue;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;
import uk.co.zenretia.reachlib.Events.EnrolmentStatus;

public class V4CatalogueEntryDeserializer implements JsonDeserializer<V4CatalogueEntry> {

    /**
     * This shares one SimpleDateFormat across calls. SimpleDateFormat is not thread-safe, so
     * each parse holds its lock. The server's dates are UTC, as their 'Z' says.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    private static final GsonBuilder gsonBuilder = new GsonBuilder();

    static {
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        gsonBuilder.registerTypeAdapter(V4CatalogueEntry.class, new V4CatalogueEntryDeserializer());
    }

    @Override
    public V4CatalogueEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        V4CatalogueEntry v4CatalogueEntry = new V4CatalogueEntry();

        // Every field read below assumes the key is present. A missing key gives null from get()
        // and throws a NullPointerException; a JSON null on a field read with getAsString throws,
        // except for description, parleyId, externalReference and the date fields.
        JsonObject v4CatalogueEntryJsonObject = (JsonObject) json;

        // A malformed id makes UUID.fromString throw IllegalArgumentException, which is not caught
        // and ends the whole deserialization.
        v4CatalogueEntry.Id = UUID.fromString(v4CatalogueEntryJsonObject.get("id").getAsString());
        v4CatalogueEntry.name = v4CatalogueEntryJsonObject.get("name").getAsString();
        v4CatalogueEntry.thumbnailUrl = v4CatalogueEntryJsonObject.get("thumbnailUrl").getAsString();
        v4CatalogueEntry.descriptionText = v4CatalogueEntryJsonObject.get("description").isJsonNull() ? null : v4CatalogueEntryJsonObject.get("description").getAsString();

        // Set date fields if they are available.
        v4CatalogueEntry.dueDate = parseDate(v4CatalogueEntryJsonObject.get("dueDate"));
        v4CatalogueEntry.createdOn = parseDate(v4CatalogueEntryJsonObject.get("createdOn"));
        v4CatalogueEntry.startedOn = parseDate(v4CatalogueEntryJsonObject.get("startedOn"));
        v4CatalogueEntry.completedOn = parseDate(v4CatalogueEntryJsonObject.get("completedOn"));

        v4CatalogueEntry.parleyId = v4CatalogueEntryJsonObject.get("parleyId").isJsonNull() ? null : v4CatalogueEntryJsonObject.get("parleyId").getAsString();
        v4CatalogueEntry.externalReference = v4CatalogueEntryJsonObject.get("externalReference").isJsonNull() ? null : v4CatalogueEntryJsonObject.get("externalReference").getAsString();

        // Created anew on each call with Gson's default settings, so enum constants are matched by
        // their @SerializedName strings.
        Gson gson = new GsonBuilder().create();

        // "ApprovalRequired" gives APPROVAL_REQUIRED; a missing key, JSON null or a string
        // matching no constant gives null rather than an exception.
        v4CatalogueEntry.taskCompletionMode = gson.fromJson(v4CatalogueEntryJsonObject.get("taskCompletionMode"), TaskApprovalMode.class);
        // The enrolment field is read from the key enrolmentStatus, not enrolment.
        v4CatalogueEntry.enrolment = gson.fromJson(v4CatalogueEntryJsonObject.get("enrolmentStatus"), EnrolmentStatus.class);
        // When this is null, isReadOnly and isAttachmentsAndCommentsLocked on the entry both
        // return false, because neither of them matches null against any status.
        v4CatalogueEntry.completion = gson.fromJson(v4CatalogueEntryJsonObject.get("completion"), CompletionStatus.class);
        v4CatalogueEntry.type = v4CatalogueEntryJsonObject.get("type").getAsString();
        v4CatalogueEntry.friendlyType = v4CatalogueEntryJsonObject.get("friendlyType").getAsString();

        v4CatalogueEntry.comments = deserializeComments(v4CatalogueEntryJsonObject);

        // Both helpers return a new list even for an empty array, so getAttachmentForId can loop
        // over userAttachments without a null check.
        v4CatalogueEntry.userAttachments = deserializeAttachments(v4CatalogueEntryJsonObject);

        return v4CatalogueEntry;

    }

    // Parses a date element, returning null for JSON null or unparseable values
    private Date parseDate(JsonElement jsonDate){

        // Stays null both for JSON null and for a failed parse, so callers cannot tell the two
        // cases apart.
        Date parsedDate = null;

        if (!jsonDate.isJsonNull()) {
            try {
                synchronized (dateFormatter) {
                    // The pattern needs a dot and three millisecond digits before the literal Z,
                    // so a value ending ":05Z" throws ParseException. That exception is caught
                    // below, printed, and leaves the date null.
                    parsedDate = dateFormatter.parse(jsonDate.getAsString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return parsedDate;
    }

    private ArrayList<V4CatalogueEntryAttachment> deserializeAttachments(JsonObject json) {

        Gson gson = new GsonBuilder().create();
        ArrayList<V4CatalogueEntryAttachment> filesArray = new ArrayList<V4CatalogueEntryAttachment>();

        // Each element is mapped by plain field names.
        JsonArray array = json.get("userAttachments").getAsJsonArray();
        Iterator<JsonElement> iterator = array.iterator();

        while(iterator.hasNext()) {

            JsonElement fileJson = iterator.next();

            // id, name, body and timestamp copy across by field name, type is matched by its
            // @SerializedName string, and timestamp stays a string until getTimestampDate parses
            // it.
            V4CatalogueEntryAttachment attachment = gson.fromJson(fileJson, V4CatalogueEntryAttachment.class);

            filesArray.add(attachment);

        }

        return filesArray;

    }



    private ArrayList<V4CatalogueEntryComment> deserializeComments(JsonObject json) {

        Gson gson = new GsonBuilder().create();
        ArrayList<V4CatalogueEntryComment> commentsArray = new ArrayList<V4CatalogueEntryComment>();

        // A comments value that is JSON null or not an array makes getAsJsonArray throw
        // IllegalStateException.
        JsonArray array = json.get("comments").getAsJsonArray();
        Iterator<JsonElement> iterator = array.iterator();


        while(iterator.hasNext()) {

            JsonElement commentJson = iterator.next();

            // Plain Gson maps text, type, reference and commenter by field name, and the nested
            // data object into V4CommentData.
            V4CatalogueEntryComment comment = gson.fromJson(commentJson, V4CatalogueEntryComment.class);

            commentsArray.add(comment);

        }

        return commentsArray;

    }
}
