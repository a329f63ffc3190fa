/*
 * Callback receiving the Comments fetched for one entry id.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.Comments.Comments;

public interface IGetCommentsForEntryIdListener {
    public void getCommentsForEntryIdFinished(Comments comments);
}
