/*
 * Fault element with four string children in fixed order; faultcode and faultstring are marked
 * required, faultactor and detail optional.
 */
package it.selbera.chiamataxiclient.soap;

public class SOAPFault extends SOAPComplexObject {
	public final XSDTypeString faultcode;
	public final XSDTypeString faultstring;
	public final XSDTypeString faultactor;
	public final XSDTypeString detail;

	private SOAPFault(XSDTypeString faultcode, XSDTypeString faultstring, XSDTypeString faultactor, XSDTypeString detail) {		
		super(SOAPNamespace.soapenvelope, "Fault");
		this.faultcode = add("faultcode", XSDTypeString.class, faultcode, true, false);
		this.faultstring = add("faultstring", XSDTypeString.class, faultstring, true, false);
		this.faultactor = add("faultactor", XSDTypeString.class, faultactor, true, true);
		this.detail = add("detail", XSDTypeString.class, detail, true, true);
	}
	
	public SOAPFault() {
		// Passing nulls makes add create a fresh XSDTypeString for each child, so every field is
		// non-null.
		this(null, null, null, null);
	}
}
