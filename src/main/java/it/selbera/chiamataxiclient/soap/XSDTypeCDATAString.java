/*
 * A string element whose value is written as a CDATA section instead of escaped text. Parsing is
 * inherited from the string base.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class XSDTypeCDATAString extends SOAPPrimitiveStringObject {

	/* Constructor */
	public XSDTypeCDATAString(String value) {
		super(SOAPNamespace.xsd,"string",value);
	}

	public XSDTypeCDATAString() {
		this(null);
	}

	@Override
	public void writeContent(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		if(this.value != null)
			s.cdsect(this.value);
	}

}
