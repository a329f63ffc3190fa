/*
 * Callbacks signalling that posting a comment, or a V4 comment, has finished.
 */
package uk.co.zenretia.mentor.core.interfaces;

public interface IPostCommentForEntryIdListener {
    public void postedCommentForEntryIdFinished();
    public void postedV4CommentForEntryIdFinished();

}
