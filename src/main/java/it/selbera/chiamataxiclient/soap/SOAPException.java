/*
 * Abstract checked base for this package's SOAP errors; its constructors pass message or cause to
 * Exception.
 */
package it.selbera.chiamataxiclient.soap;

public abstract class SOAPException extends Exception {
	private static final long serialVersionUID = 1L;
	public SOAPException() {}
	public SOAPException(String detailMessage) {
		super(detailMessage);
	}
	public SOAPException(Throwable throwable) {
		super(throwable);
	}
}
