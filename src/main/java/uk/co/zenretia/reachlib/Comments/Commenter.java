/*
 * Identifies who wrote a comment and renders its three fields as a JSON object string, which
 * NewComment embeds in its own JSON.
 */
package uk.co.zenretia.reachlib.Comments;

import com.google.api.client.util.Key;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Commenter implements Serializable
{
    @Key
    public String reference;
    @Key
    public String name;
    @Key
    public String avatar;

    /**
     * Builds an object with avatar, name and reference, where org.json's put drops any key whose
     * value is null. A JSONException returns an empty string instead of propagating.
     */
    public String getJsonString()
    {
        JSONObject commenterJson = new JSONObject();

        try
        {
            commenterJson.put("avatar", avatar);
            commenterJson.put("name", name);
            commenterJson.put("reference", reference);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }

        return commenterJson.toString();
    }
}
