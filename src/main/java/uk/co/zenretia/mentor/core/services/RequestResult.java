/*
 * Holds whether a request was valid and its error code; the empty constructor leaves both fields
 * null.
 */
package uk.co.zenretia.mentor.core.services;

import uk.co.zenretia.reachlib.ReachErrorCode;

public class RequestResult {

	public RequestResult() {
		//Empty constructor
	}
	
	public RequestResult(Boolean isValid, ReachErrorCode errorCode) {
		this.isValid = isValid;
		this.errorCode = errorCode;
	}
	
	public Boolean isValid;
	public ReachErrorCode errorCode;
}
