/*
 * Holds one comment. Gson in CommentsDeserializer fills every field by its Java name and ignores
 * the @Key marks, which only the Google HTTP client's JSON parser reads.
 */
package uk.co.zenretia.reachlib.Comments;

import com.google.api.client.util.Key;

import java.io.Serializable;

import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryComment;

public class Comment implements Serializable
{
    @Key
    public String datestamp;
    @Key
    public String value;
    @Key
    public String reference;
    public Commenter commenter;
    public V4CatalogueEntryComment v4CatalogueEntryComment;
}
