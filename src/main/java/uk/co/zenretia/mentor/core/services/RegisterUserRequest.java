/*
 * Bundles one registration: the user's details in a RegistrationRequest, the service endpoint, and
 * the listener that is told the result.
 */
package uk.co.zenretia.mentor.core.services;

import uk.co.zenretia.mentor.core.interfaces.IRegisterUserRequestReceiver;
import uk.co.zenretia.reachlib.Events.RegistrationRequest;

public class RegisterUserRequest {
	RegistrationRequest userRequest = new RegistrationRequest();
	private String endpoint;
	private IRegisterUserRequestReceiver listener;
	
	public RegisterUserRequest(String firstName, String surname, String email, String password, String endpoint, IRegisterUserRequestReceiver listener) {
		// The email address is also used as the username.
		userRequest.username = email;
		userRequest.firstName = firstName;		
		userRequest.surname = surname;		
		userRequest.emailAddress = email;
		userRequest.password = password;	
		this.endpoint = endpoint;
		this.listener = listener;
	}

	public RegistrationRequest userRequest() { return this.userRequest; }
	public String endpoint() { return this.endpoint; }
	public IRegisterUserRequestReceiver listener() { return this.listener; }	
}
