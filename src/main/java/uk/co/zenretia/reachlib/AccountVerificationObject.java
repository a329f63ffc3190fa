/*
 * Plain data holder for an account verification: two URLs, a username and its kind.
 */
package uk.co.zenretia.reachlib;

public class AccountVerificationObject {

    public String returnURL;
    public String url;
    public String username;
    public AccountVerificationType type;
}
