package uk.co.zenretia.reachlib.v4Catalogue;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * Object to represent a new comment
 */
public class V4NewComment implements Serializable {

    // The body of the comment
    @Key
    public String body;

}
