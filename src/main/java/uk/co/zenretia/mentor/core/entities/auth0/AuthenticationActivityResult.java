package uk.co.zenretia.mentor.core.entities.auth0;

import java.io.Serializable;

/**
 * What the Auth0 sign-in screen hands back under the "AUTHENTICATION_RESULT" extra.
 */
public class AuthenticationActivityResult implements Serializable {
    public String accessToken;
}
