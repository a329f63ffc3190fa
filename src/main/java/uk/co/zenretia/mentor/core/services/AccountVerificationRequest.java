/*
 * Bundles what one account verification call needs: the service endpoint, the request body sent to
 * the service, and the listener that AccountVerificationAsync notifies when the call ends.
 */
package uk.co.zenretia.mentor.core.services;

import uk.co.zenretia.mentor.core.interfaces.IAccountVerificationRequestReciever;
import uk.co.zenretia.reachlib.AccountVerificationObject;
import uk.co.zenretia.reachlib.AccountVerificationType;

/*
 * Class used to craft an Account Verification Request.
 */
public class AccountVerificationRequest {

    private String endpoint;
    private AccountVerificationObject requestObject = new AccountVerificationObject();
    private IAccountVerificationRequestReciever listener;

    public AccountVerificationRequest(String username, String endpoint, String returnURL, AccountVerificationType type, IAccountVerificationRequestReciever listener) {
        requestObject.username = username;
        // The url in the request body is always null; only the username, return URL and
        // verification type come from the caller.
        requestObject.url = null;
        requestObject.returnURL = returnURL;
        requestObject.type = type;
        this.endpoint = endpoint;

        this.listener = listener;
    }

    public String endpoint() {
        return endpoint;
    }

    public AccountVerificationObject requestObject() {
        return requestObject;
    }

    public IAccountVerificationRequestReciever listener() {
        return listener;
    }
}
