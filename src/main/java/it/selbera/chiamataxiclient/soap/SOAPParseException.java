/*
 * Wraps any failure met while parsing a SOAP response into a checked type.
 */
package it.selbera.chiamataxiclient.soap;

public class SOAPParseException extends SOAPException {

	private static final long serialVersionUID = 1L;

	/* Constructor */
	public SOAPParseException(Throwable ex) {
		super(ex);
	}
	
}
