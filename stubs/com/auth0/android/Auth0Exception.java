// Stand-in for the Auth0 Android SDK's Auth0Exception: not the real library.
package com.auth0.android;

public class Auth0Exception extends RuntimeException {

    public Auth0Exception(String message) {
        super(message);
    }
}
