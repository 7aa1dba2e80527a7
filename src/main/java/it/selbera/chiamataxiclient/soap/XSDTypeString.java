/*
 * An xsd:string element whose writing and parsing come entirely from the string base.
 */
package it.selbera.chiamataxiclient.soap;

public class XSDTypeString extends SOAPPrimitiveStringObject {

	/* Constructor */
	public XSDTypeString(String value) {
		super(SOAPNamespace.xsd,"string",value);
	}

	public XSDTypeString() {
		this(null);
	}

}
