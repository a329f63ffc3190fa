package uk.co.zenretia.reachlib.v4Catalogue;

import java.io.Serializable;

/**
 * Object representing the request to sign user into ELA.
 */
public class UserSignInRequest implements Serializable {

    // The identifier for the user.
    public String username;

    // The name of the platform that is generating the request
    public String platform;
}
