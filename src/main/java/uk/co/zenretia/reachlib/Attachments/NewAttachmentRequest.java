package uk.co.zenretia.reachlib.Attachments;

import com.google.api.client.util.Key;

import java.io.File;
import java.io.Serializable;

/**
 * Describes a file to upload with its name, MIME type, display name and uploader, each marked as a
 * JSON key.
 */
public class NewAttachmentRequest implements Serializable {

    @Key
    public String fileName;

    @Key
    public String mimeType;

    @Key
    public String name;

    @Key
    public File file;

    @Key
    public String uploader;
}
