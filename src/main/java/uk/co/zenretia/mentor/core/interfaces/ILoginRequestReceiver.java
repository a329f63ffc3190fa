/*
 * Callback receiving the AuthenticateResultType once a login request has finished.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.AuthenticateResultType;

public interface ILoginRequestReceiver {
    public void onLogin(AuthenticateResultType response);
}
