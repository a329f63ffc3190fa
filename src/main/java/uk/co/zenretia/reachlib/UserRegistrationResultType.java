package uk.co.zenretia.reachlib;

/** Enumerates known error codes from the web service call to register a user */
public enum UserRegistrationResultType 
{
	/** Account creation unknown result */
	UNKNOWN,
	/** The account was created successfully */
	USER_CREATED,
	/** The email address supplied is already in use */
	EMAIL_ADDRESS_IN_USE,
	/** The username supplied is already in use */
	USERNAME_IN_USE,
	/** The user could not be created at the current time */
	COULD_NOT_CREATE_USER,
	/** The chosen password is not sufficient  */
	PASSWORD_MALFORMED,
}
