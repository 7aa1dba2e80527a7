/*
 * Parses an element's text into a String value for string-typed elements, whose writing is
 * inherited.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SOAPPrimitiveStringObject extends SOAPPrimitiveObject<String> {

	/* Constructor */
	public SOAPPrimitiveStringObject(String namespace,String type,String value) {
		super(namespace,type,value);
	}

	/* Parse Content */
	public void parseContent(XmlPullParser p) throws XmlPullParserException, IOException {
		// An empty element goes straight from START_TAG to END_TAG, so it parses to null rather
		// than an empty string. The parser is left on that END_TAG for parseFooter.
		if(p.getEventType() == XmlPullParser.TEXT) {
			this.value =  p.getText();
			p.next();
		}
		else
			this.value = null;
	}
	
}
