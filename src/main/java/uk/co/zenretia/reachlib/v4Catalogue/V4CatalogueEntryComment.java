/*
 * One comment in a catalogue entry's list, filled by plain Gson field-name mapping, with data
 * nested as V4CommentData.
 */
package uk.co.zenretia.reachlib.v4Catalogue;

import java.io.Serializable;
import java.util.Date;

import uk.co.zenretia.reachlib.Comments.Commenter;

public class V4CatalogueEntryComment implements Serializable {
    public String text;
    public String type;
    public Commenter commenter;
    public Date timestamp;
    public V4CommentData data;
    public String reference;
}
