package uk.co.zenretia.mentor.core.entities.auth;

/**
 * Sign-in through Auth0. propertyName names the user-info field that holds the user name.
 */
public class Auth0Config extends AuthModelBase
{
    public String clientID;
    public String domain;
    public String propertyName;
}
