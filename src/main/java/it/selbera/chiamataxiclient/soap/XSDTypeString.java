package it.selbera.chiamataxiclient.soap;

/**
 * Plain string element. The text is escaped on write, and empty content reads back as null.
 */
public class XSDTypeString extends SOAPPrimitiveStringObject {

	/* Constructor */
	public XSDTypeString(String value) {
		super("http://www.w3.org/2001/XMLSchema","string",value);
	}

	public XSDTypeString() {
		this(null);
	}

}
