/*
 * Maps an xsd:boolean element to a Boolean, writing true or false.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XSDTypeBoolean extends SOAPPrimitiveObject<Boolean> {

	/* Constructor */
	public XSDTypeBoolean(Boolean value) {
		super(SOAPNamespace.xsd,"boolean",value);
	}

	public XSDTypeBoolean() {
		this(null);
	}

	@Override
	public void writeContent(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {	
		if(this.value != null) 
			s.text(this.value.booleanValue() ? "true" : "false");
	}
	
	@Override
	public void parseContent(XmlPullParser p) throws XmlPullParserException, IOException, ParseException {
		if(p.getEventType() == XmlPullParser.TEXT) {
			String text = p.getText();
			// Only the exact texts true and 1 give true. Any other text, such as false, 0 or TRUE,
			// gives false, while an empty element gives null.
			this.value =  text.equals("true") || text.equals("1");
			p.next();
		}
		else
			this.value = null;
	}
	
}
