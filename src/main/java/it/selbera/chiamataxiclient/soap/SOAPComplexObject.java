/*
 * Base for elements made of child objects kept in one list; the order of add calls is the order in
 * which children are written and expected when parsed.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SOAPComplexObject extends SOAPObject {
	public final ArrayList<SOAPObject> objects = new ArrayList<SOAPObject>();

	public SOAPComplexObject(String namespace, String type) {
		super(namespace, type);
	}	

	@SuppressWarnings("unchecked")
	public <T extends SOAPObject> T add(String name, Class<?> type, SOAPObject object, Boolean defined, Boolean optional) {
		Boolean isnull = (object == null);		
		if(isnull) {
			try {
				object = (SOAPObject) type.newInstance();
			} catch(Exception e) {
				throw new IllegalArgumentException();
			}
		}
		object.context = new SOAPContext(name, type, this, defined, isnull, optional);
		objects.add(object);
		return (T) object;
	}

	/**
	 * Fields holding objects returned by add still refer to them afterwards, but those objects are
	 * no longer written or parsed.
	 */
	public void clear() {
		objects.clear();
	}

	public SOAPObject get(int index) {
		return objects.get(index);
	}	

	@Override
	public void writeContent(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		for(SOAPObject object : objects)
			object.write(serializer);
	}
	
	@Override
	public void parseContent(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException, IllegalAccessException, InstantiationException {
		for(SOAPObject object : objects) 
			object.parse(parser);
	}
}
