package org.valvilor.com.rest;

import org.xml.sax.helpers.DefaultHandler;

// Defines a xml handler that can also return objects
public abstract class XmlHandler<D> extends DefaultHandler {

	/**
	 * Result built by the callbacks. Read it after parsing returns.
	 */
	public abstract D getValue();
	
}
