package uk.co.zenretia.reachlib.Attachments;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * Maps the JSON key "id" onto the ID field.
 */
public class AttachmentResponse implements Serializable {

    @Key("id")
    public String ID;
}
