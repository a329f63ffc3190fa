package uk.co.zenretia.reachlib.Attachments;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the attachment files and the total count, read from the keys "files" and "files_total".
 */
public class Attachments implements Serializable {

    @Key("files")
    public ArrayList<AttachmentFile> files;

    @Key("files_total")
    public Integer filesTotal;
}
