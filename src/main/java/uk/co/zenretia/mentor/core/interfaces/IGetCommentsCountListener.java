/*
 * Callback receiving the comment count result as an unparsed JSONObject.
 */
package uk.co.zenretia.mentor.core.interfaces;

import org.json.JSONObject;

public interface IGetCommentsCountListener {
    public void onCommentCountReturned(JSONObject result);
}
