/*
 * Maps an xsd:double element to a Double, using Java's own decimal text form in both directions.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XSDTypeDouble extends SOAPPrimitiveObject<Double> {

	/* Constructor */
	public XSDTypeDouble(Double value) {
		super(SOAPNamespace.xsd,"double",value);
	}

	public XSDTypeDouble() {
		this(null);
	}

	@Override
	public void writeContent(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		// Double.toString may use exponent form, for example 1.0E10 for ten billion.
		if(this.value != null)
			s.text(Double.toString(this.value));
	}
	
	@Override
	public void parseContent(XmlPullParser p) throws XmlPullParserException, IOException, ParseException {
		if(p.getEventType() == XmlPullParser.TEXT) {
			// parseDouble ignores surrounding whitespace and throws NumberFormatException on other
			// invalid text. An empty element gives null.
			this.value = Double.parseDouble(p.getText());
			p.next();
		}
		else
			this.value = null;
	}
	
}
