/*
 * Names, by UUID, the entry a new comment is posted to.
 */
package uk.co.zenretia.reachlib.Comments;

import com.google.api.client.util.Key;

import java.util.UUID;

public class PostCommentRequest
{
    @Key
    public UUID entryId;
}
