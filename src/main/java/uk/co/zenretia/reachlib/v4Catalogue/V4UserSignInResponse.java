package uk.co.zenretia.reachlib.v4Catalogue;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * Object representing the response from the Reach API with the result of the
 * user's sign-in.
 */
public class V4UserSignInResponse implements Serializable {

    // The user id (notionally the same as was provided in the sign-in request)
    @Key
    public String userId;

    // The configuration for making xAPI calls to the LRS
    @Key
    public V4LrsConfig lrsConfig;
}
