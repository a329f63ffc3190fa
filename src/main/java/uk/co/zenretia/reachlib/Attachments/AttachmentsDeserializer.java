/*
 * Builds an Attachments object by hand from a JSON object holding the "files" array and the
 * "files_total" count.
 */
package uk.co.zenretia.reachlib.Attachments;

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
import java.util.Iterator;

public class AttachmentsDeserializer implements JsonDeserializer<Attachments> {
    @Override
    public Attachments deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        Attachments attachments = new Attachments();
        Gson gson = new GsonBuilder().create();

        // Throws ClassCastException if the element is not a JSON object.
        JsonObject jsonobject = (JsonObject) json;

        ArrayList<AttachmentFile> filesArray = new ArrayList<AttachmentFile>();

        // If "files" or "files_total" is missing, get returns null and the following call throws
        // NullPointerException.
        JsonArray array = jsonobject.get("files").getAsJsonArray();
        Iterator<JsonElement> iterator = array.iterator();
        AttachmentFile file;
        while (iterator.hasNext()) {
            JsonElement fileJson = iterator.next();
            // A plain Gson with no custom adapters parses each entry, so its keys must match the
            // AttachmentFile field names.
            file = gson.fromJson(fileJson, AttachmentFile.class);
            filesArray.add(file);
        }
        attachments.files = filesArray;
        // Taken from the JSON, not from the list size; {"files":[{…},{…}],"files_total":5} gives
        // two files and a total of 5.
        attachments.filesTotal = jsonobject.get("files_total").getAsInt();

        return attachments;

    }
}
