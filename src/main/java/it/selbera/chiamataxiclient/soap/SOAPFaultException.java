/*
 * Checked exception carrying a parsed fault, with faultstring's value as its message.
 */
package it.selbera.chiamataxiclient.soap;

public class SOAPFaultException extends SOAPException {
	private static final long serialVersionUID = 1L;
	public final SOAPFault fault;
	
	public SOAPFaultException(SOAPFault fault) {
		super(fault.faultstring.value);
		this.fault = fault;
	}
}
