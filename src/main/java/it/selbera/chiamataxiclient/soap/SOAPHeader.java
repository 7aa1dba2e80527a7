/*
 * Header element with no content: writing puts nothing between its tags and parsing reads nothing
 * inside it, so header children are not read into objects.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SOAPHeader extends SOAPObject {
	public SOAPHeader() {
		super(SOAPNamespace.soapenvelope, "Header");
	}

	@Override
	public void writeContent(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
	}

	@Override
	public void parseContent(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
	}
}
