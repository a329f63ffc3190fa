/*
 * Holds a list of comments and a separate count. CommentsDeserializer fills the count from
 * comments_total, not from the list size.
 */
package uk.co.zenretia.reachlib.Comments;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;

public class Comments implements Serializable
{
    @Key
    public Integer commentCount;
    @Key
    public ArrayList<Comment> comments;
}
