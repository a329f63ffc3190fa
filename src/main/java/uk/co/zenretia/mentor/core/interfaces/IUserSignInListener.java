/*
 * Callback receiving the V4UserSignInResponse once a user sign-in request has finished.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.v4Catalogue.V4UserSignInResponse;

public interface IUserSignInListener {
    public void userSignInFinished(V4UserSignInResponse response);
}
