/*
 * Possible outcomes of an authentication attempt, with UNKNOWN first at ordinal zero.
 */
package uk.co.zenretia.reachlib;

public enum AuthenticateResultType {

    UNKNOWN,
    AUTHENTICATED,
    UNAUTHENTICATED,
    INVALID_PASSWORD,
    REQUIRES_APPROVAL,
    USER_NOT_FOUND,
    REQUIRES_NEW_PASSWORD_WITH_EMAIL_VERIFICATION
}
