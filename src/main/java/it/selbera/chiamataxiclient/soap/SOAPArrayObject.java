/*
 * Holds a repeated element as an ordered list of children sharing one name and class; parsing
 * creates each item through add and lets it parse itself, and getElement reads items back by
 * position.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SOAPArrayObject<T extends SOAPObject> extends SOAPComplexObject {
	protected final String elementname;
	protected final Class<?> elementtype;

	public SOAPArrayObject(String namespace, String type, String elementname, Class<?> elementtype) {
		super(namespace, type);
		this.elementname = elementname;
		this.elementtype = elementtype;
	}

	@Override
	public void parseContent(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException, IllegalAccessException, InstantiationException {
		// The first item is read unconditionally, so an empty list fails: require throws unless
		// the current event is a start tag named elementname.
		parseElement(parser);
		while(parser.getEventType() == XmlPullParser.START_TAG) {
			parseElement(parser);
		}
	}

	protected void parseElement(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException, IllegalAccessException, InstantiationException {
		parser.require(XmlPullParser.START_TAG, null, elementname);
		T element = add(elementname, elementtype, null, true, false);
		element.parse(parser);
	}

	public T getElement(int index) {
		@SuppressWarnings("unchecked")
		T element = (T) get(index);
		return element;
	}
}
