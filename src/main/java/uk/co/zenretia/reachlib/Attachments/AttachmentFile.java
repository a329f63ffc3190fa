package uk.co.zenretia.reachlib.Attachments;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * Describes one stored attachment file and its uploader; each field is marked as a JSON key under
 * its own name.
 */
public class AttachmentFile implements Serializable {

    @Key
    public String reference;

    @Key
    public String originalFileName;

    @Key
    public String datestamp;

    @Key
    public Float contentSize;

    @Key
    public String contentType;

    @Key
    public Uploader uploader;
}
