/*
 * A comment to post together with its author, rendered to a JSON string by getJsonString.
 */
package uk.co.zenretia.reachlib.Comments;

import com.google.api.client.util.Key;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NewComment implements Serializable
{
    @Key
    public String comment;
    @Key
    public Commenter commenter;

    public String getJsonString()
    {
        JSONObject commentJson = new JSONObject();

        try
        {
            // The commenter goes in as a JSON string, not a nested object, so it appears quoted
            // and escaped. A null commenter throws NullPointerException here, which the catch does
            // not handle.
            commentJson.put("commenter", commenter.getJsonString());
            commentJson.put("comment", comment);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }

        return commentJson.toString();
    }
}
