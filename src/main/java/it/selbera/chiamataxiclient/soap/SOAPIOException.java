/*
 * Wraps an IOException as the cause of a SOAP exception.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;

public class SOAPIOException extends SOAPException {
	private static final long serialVersionUID = 1L;
	public SOAPIOException(IOException exception) {
		super(exception);
	}
}
