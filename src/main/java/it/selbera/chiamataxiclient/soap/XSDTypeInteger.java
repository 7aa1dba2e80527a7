/*
 * Maps an xsd:integer element to a 32-bit Integer, written and parsed as plain decimal text.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XSDTypeInteger extends SOAPPrimitiveObject<Integer> {

	/* Constructor */
	public XSDTypeInteger(Integer value) {
		super(SOAPNamespace.xsd,"integer",value);
	}

	public XSDTypeInteger() {
		this(null);
	}

	@Override
	public void writeContent(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		if(this.value != null)
			s.text(Integer.toString(this.value));
	}
	
	@Override
	public void parseContent(XmlPullParser p) throws XmlPullParserException, IOException, ParseException {
		if(p.getEventType() == XmlPullParser.TEXT) {
			// parseInt accepts no surrounding whitespace and throws NumberFormatException beyond
			// the int range, so 2147483648 or " 42" fails. An empty element gives null.
			this.value = Integer.parseInt(p.getText());
			p.next();
		}
		else
			this.value = null;
	}
	
}
