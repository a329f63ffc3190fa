package uk.co.zenretia.mentor.core.entities.auth;

/**
 * Sign-in with host, user name and password typed into the login dialog.
 */
public class FormsAuth extends AuthModelBase
{
    public boolean registrationEnabled;
    public boolean allowEndpointChange;
    public boolean allowAccountActivation;
    public boolean allowPasswordReset;
}
