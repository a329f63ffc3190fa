/*
 * Names, by UUID, the single entry whose comments are requested.
 */
package uk.co.zenretia.reachlib.Comments;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.UUID;

public class GetCommentForEntryIdRequest implements Serializable
{
    @Key
    public UUID entryId;
}
