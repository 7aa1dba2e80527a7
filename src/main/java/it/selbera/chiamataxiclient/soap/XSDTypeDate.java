package it.selbera.chiamataxiclient.soap;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XSDTypeDate extends SOAPPrimitiveObject<Date> {

	/* Constructor */
	public XSDTypeDate(Date value) {
		super(SOAPNamespace.xsd,"date",value);
	}

	public XSDTypeDate() {
		this(null);
	}

	@Override
	public void writeContent(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		// Writing and parsing both use ISODate format 1, the xsd:date form, so values round-trip. A
		// ParseException from malformed text propagates out of parse.
		if(this.value != null) 
			s.text(ISODate.dateToString(this.value,1));
	}
	
	@Override
	public void parseContent(XmlPullParser p) throws XmlPullParserException, IOException, ParseException {
		if(p.getEventType() == XmlPullParser.TEXT) {
			this.value = ISODate.stringToDate(p.getText(),1);
			p.next();
		}
		else
			this.value = null;
	}
	
}
