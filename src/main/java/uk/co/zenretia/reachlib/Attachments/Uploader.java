package uk.co.zenretia.reachlib.Attachments;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * Identifies who uploaded an attachment by its reference string.
 */
public class Uploader implements Serializable {

    @Key
    public String reference;
}
