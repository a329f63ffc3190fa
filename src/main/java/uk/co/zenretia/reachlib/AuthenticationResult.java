/*
 * Authentication reply; the flags are Boolean objects, so any missing from the JSON stay null
 * rather than false.
 */
package uk.co.zenretia.reachlib;

import java.io.Serializable;

/**
 * JSON serializable object
 */
public class AuthenticationResult implements Serializable {
    public String Result;

    public Boolean AreCredentialsValid;

    public Boolean IsAccountLocked;

    public Boolean RequiresApproval;

    public Boolean RequiresNewPassword;
}
