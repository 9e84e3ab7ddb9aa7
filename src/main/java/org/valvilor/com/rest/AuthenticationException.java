/*
 * Unchecked exception thrown when a request fails for authentication reasons.
 */
package org.valvilor.com.rest;

public class AuthenticationException extends RuntimeException {

	public AuthenticationException() {
	}


	public AuthenticationException(Throwable t) {
		super(t);
	}

}
