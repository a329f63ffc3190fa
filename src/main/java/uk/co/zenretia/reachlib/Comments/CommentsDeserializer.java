/*
 * Gson deserializer that turns a response object into Comments. Each element of its comments array
 * becomes a Comment through a plain Gson instance, and the total is read separately from
 * comments_total, so the two values need not agree.
 */
package uk.co.zenretia.reachlib.Comments;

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

public class CommentsDeserializer implements JsonDeserializer<Comments>
{
    @Override
    public Comments deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        Comments catalogueEntryComments = new Comments();
        // A plain Gson with no custom adapters maps each Comment by its exact Java field names, so
        // the JSON keys must be datestamp, value, reference and so on.
        Gson gson = new GsonBuilder().create();
        JsonObject jsonobject = (JsonObject) json;

        ArrayList<Comment> commentsArray = new ArrayList<Comment>();
        // Both comments and comments_total must be present: a missing key makes get return null,
        // and the following call throws NullPointerException.
        JsonArray array = jsonobject.get("comments").getAsJsonArray();
        Iterator<JsonElement> iterator = array.iterator();
        while (iterator.hasNext())
        {
            JsonElement commentJson = iterator.next();
            Comment comment = gson.fromJson(commentJson, Comment.class);
            commentsArray.add(comment);
        }

        catalogueEntryComments.comments = commentsArray;
        catalogueEntryComments.commentCount = jsonobject.get("comments_total").getAsInt();

        return catalogueEntryComments;
    }
}
