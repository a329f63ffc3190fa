package uk.co.zenretia.reachlib;

import java.io.Serializable;

/**
 * JSON serializable object
 */
public class AuthenticationRequest implements Serializable {
    /**
     * The password to authenticate with
     */
    public String password;

    /**
     * Base constructor
     */
    public AuthenticationRequest(String password) {
        this.password = password;
    }
}
