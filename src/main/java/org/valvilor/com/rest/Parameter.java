package org.valvilor.com.rest;

/**
 * A name and value pair sent with a request; RestHandlerBasic URL-encodes the value.
 */
public class Parameter {

	private String name;
	private String value;

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
