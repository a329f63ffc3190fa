package uk.co.zenretia.reachlib.v4Catalogue;

import java.io.Serializable;

/**
 * Object representing the LRS configuration object.
 */
public class V4LrsConfig implements Serializable {

    // The endpoint for the LRS.
    public String endpoint;

    // The authorization token for the LRS.
    public String authToken;

    // The agent submitting the statements.
    public String agent;
}
