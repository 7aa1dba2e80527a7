/*
 * Maps an xsd:long element to a Long, written and parsed as plain decimal text.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XSDTypeLong extends SOAPPrimitiveObject<Long> {

	/* Constructor */
	public XSDTypeLong(Long value) {
		super(SOAPNamespace.xsd,"long",value);
	}

	public XSDTypeLong() {
		this(null);
	}

	@Override
	public void writeContent(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		if(this.value != null)
			s.text(Long.toString(this.value));
	}
	
	@Override
	public void parseContent(XmlPullParser p) throws XmlPullParserException, IOException, ParseException {
		if(p.getEventType() == XmlPullParser.TEXT) {
			// Values past 9223372036854775807, or text with spaces or a decimal point, throw
			// NumberFormatException. An empty element gives null.
			this.value = Long.parseLong(p.getText());
			p.next();
		}
		else
			this.value = null;
	}
	
}
