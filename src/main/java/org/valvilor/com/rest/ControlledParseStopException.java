/*
 * A SAXException subtype that a handler can throw to stop a parse.
 */
package org.valvilor.com.rest;

import org.xml.sax.SAXException;

public class ControlledParseStopException extends SAXException {

}
