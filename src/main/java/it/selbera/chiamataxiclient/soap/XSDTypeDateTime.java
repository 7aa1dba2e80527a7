/*
 * Maps an xsd:dateTime element to a Date, converting text with ISODate format 3 in both
 * directions.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XSDTypeDateTime extends SOAPPrimitiveObject<Date> {

	/* Constructor */
	public XSDTypeDateTime(Date value) {
		super(SOAPNamespace.xsd,"dateTime",value);
	}

	/**
	 * Creates an element with no value, ready to be filled by parse.
	 */
	public XSDTypeDateTime() {
		this(null);
	}

	@Override
	public void writeContent(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		// Writing and parsing both use ISODate format 3, the xsd:dateTime form.
		if(this.value != null) 
			s.text(ISODate.dateToString(this.value,3));
	}
	
	@Override
	public void parseContent(XmlPullParser p) throws XmlPullParserException, IOException, ParseException {
		if(p.getEventType() == XmlPullParser.TEXT) {
			// Malformed text throws ParseException out of parse. An empty element skips conversion
			// and gives null.
			this.value = ISODate.stringToDate(p.getText(),3);
			p.next();
		}
		else
			this.value = null;
	}
	
}
