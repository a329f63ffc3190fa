/*
 * Lists the UUIDs of the entries whose comment counts are requested in one call.
 */
package uk.co.zenretia.reachlib.Comments;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class GetCommentCountRequest implements Serializable
{
    @Key
    public ArrayList<UUID> entryIds;
}
