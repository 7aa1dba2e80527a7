/*
 * Root element that builds a header and body and reads or writes a whole XML document around the
 * inherited element handling. Both constructors register four namespace prefixes, add Header
 * before Body so they are written and expected in that order, and then set their own context,
 * since no parent adds the envelope.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SOAPEnvelope extends SOAPComplexObject {
	public final SOAPHeader header;
	public final SOAPBody body;

	public SOAPEnvelope() {
		super(SOAPNamespace.soapenvelope, "Envelope");
		addNamespace("soapenv", SOAPNamespace.soapenvelope);
		addNamespace("soapenc", SOAPNamespace.soapencoding);
		addNamespace("xsd", SOAPNamespace.xsd);
		addNamespace("xsi", SOAPNamespace.xsi);
		this.header = add("Header", SOAPHeader.class, new SOAPHeader(), true, true);
		this.body = add("Body", SOAPBody.class, new SOAPBody(), true, false);
		// The root has no parent, so its context is built here rather than by add; writeFooter
		// takes the closing tag name from it.
		this.context = new SOAPContext("Envelope", SOAPEnvelope.class, null, false, false, false);
	}

	public SOAPEnvelope(String bodyname, Class<?> bodytype, SOAPObject bodyobject) {
		super(SOAPNamespace.soapenvelope, "Envelope");
		addNamespace("soapenv", SOAPNamespace.soapenvelope);
		addNamespace("soapenc", SOAPNamespace.soapencoding);
		addNamespace("xsd", SOAPNamespace.xsd);
		addNamespace("xsi", SOAPNamespace.xsi);
		this.header = add("Header", SOAPHeader.class, new SOAPHeader(), true, true);
		this.body = add("Body", SOAPBody.class, new SOAPBody(bodyname, bodytype, bodyobject), true, false);
		this.context = new SOAPContext("Envelope", SOAPEnvelope.class, null, false, false, false);
	}
	
	public void write(Writer writer) throws IllegalArgumentException, IllegalStateException, IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlSerializer serializer = factory.newSerializer();
		serializer.setOutput(writer);
		write(serializer);
	}

	@Override
	public void writeFooter(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		// endDocument closes any still-open tags and flushes output to the writer.
		serializer.endTag(getNamespace(), context.name);
		serializer.endDocument();
	}

	public void parse(Reader reader) throws XmlPullParserException, IOException, ParseException, IllegalAccessException, InstantiationException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(reader);
		parse(parser);
	}

	@Override
	public void parseHeader(XmlPullParser parser) throws XmlPullParserException, IOException {
		// A new parser starts on START_DOCUMENT; stepping past it lets the inherited header step
		// start from the event after it.
		if(parser.getEventType() == XmlPullParser.START_DOCUMENT)
			parser.next();
		super.parseHeader(parser);
	}	

	@Override
	public void parseFooter(XmlPullParser parser) throws XmlPullParserException, IOException {
		super.parseFooter(parser);
		// Requires the parser to be at the end of the document once the inherited footer step is
		// done, so trailing content is rejected.
		parser.require(XmlPullParser.END_DOCUMENT, null, null);
		parser.next();
	}
}
