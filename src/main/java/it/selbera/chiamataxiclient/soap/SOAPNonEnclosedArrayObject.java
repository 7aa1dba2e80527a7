/*
 * Array whose items sit directly among their parent's other children with no element of its own;
 * parse goes straight to reading items, and the list may be empty.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SOAPNonEnclosedArrayObject<T extends SOAPObject> extends SOAPArrayObject<T> {
	public SOAPNonEnclosedArrayObject(String namespace, String type, String elementname, Class<?> elementtype) {
		super(namespace, type, elementname, elementtype);
	}

	@Override
	public void parse(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException, IllegalAccessException, InstantiationException {
		parseContent(parser);
	}

	@Override
	public void parseContent(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException, IllegalAccessException, InstantiationException {
		// Stops at the first event that is not a start tag named elementname, leaving that element
		// for the next sibling.
		while(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(elementname)) {
			parseElement(parser);
		}
	}
}
