/*
 * Callback receiving the UserRegistrationResultType once a user registration request has finished.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.UserRegistrationResultType;

public interface IRegisterUserRequestReceiver {
    public void onRegistrationFinished(UserRegistrationResultType response);
}
