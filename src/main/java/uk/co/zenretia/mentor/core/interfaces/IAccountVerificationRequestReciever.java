/*
 * Callback receiving the RequestResult once an account verification request has finished.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.mentor.core.services.RequestResult;

public interface IAccountVerificationRequestReciever {
    public void onAccountVerificationRequestFinished(RequestResult response);
}
