/*
 * Unchecked exception thrown when an HTTP request fails for a non-authentication reason.
 */
package org.valvilor.com.rest;

public class CommunicationException extends RuntimeException {

	public CommunicationException() {
	}


	public CommunicationException(Throwable t) {
		super(t);
	}

}
