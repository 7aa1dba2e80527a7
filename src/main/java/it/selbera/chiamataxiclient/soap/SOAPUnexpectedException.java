/*
 * Wraps failures that fit no more specific SOAP exception into a checked type.
 */
package it.selbera.chiamataxiclient.soap;

public class SOAPUnexpectedException extends SOAPException {

	private static final long serialVersionUID = 1L;

	/* Constructor */
	public SOAPUnexpectedException(Throwable ex) {
		super(ex);
	}

}
