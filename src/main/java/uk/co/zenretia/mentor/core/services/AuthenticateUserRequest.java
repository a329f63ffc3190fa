/*
 * Holds the endpoint, credentials and login listener for one authentication call;
 * AuthenticateUserAsync reads them through the accessor methods, using the endpoint and
 * credentials for the service call and the listener for the result.
 */
package uk.co.zenretia.mentor.core.services;

import uk.co.zenretia.mentor.core.interfaces.ILoginRequestReceiver;

/*
 * Class used to craft a request to authenticate a user.
 */
public class AuthenticateUserRequest {

    private String endpoint;
    private String username;
    private String password;
    private ILoginRequestReceiver listener;

    /**
     * Stores the arguments as given, with no checks, so null values are passed on to the service
     * call unchanged.
     */
    public AuthenticateUserRequest(String endpoint,
                                   String username,
                                   String password,
                                   ILoginRequestReceiver listener) {
        this.endpoint = endpoint;
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    public String endpoint() {
        return endpoint;
    }
    public String username() {
        return username;
    }
    public String password() {
        return password;
    }

    public ILoginRequestReceiver listener() {
        return listener;
    }
}
