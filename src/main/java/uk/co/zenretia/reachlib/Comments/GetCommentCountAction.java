/*
 * Bundles a comment-count request with credentials and the endpoint to send it to.
 */
package uk.co.zenretia.reachlib.Comments;

public class GetCommentCountAction
{
    public GetCommentCountRequest request;
    public String username;
    public String password;
    public String endpoint;
}
