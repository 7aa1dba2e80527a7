/*
 * Base for every XML element the SOAP layer reads or writes: write emits start tag, content and
 * end tag, parse consumes them in the same order, and subclasses supply only the content. The
 * context field must be set before either call. parseHeader records in it whether the element was
 * present, and write and isNull read that flag.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SOAPObject {

	/* Namespace */
	public final String namespace;
	
	/* Type */
	public final String type;
	
	/* Namespaces */
	public final ArrayList<SOAPNamespace> namespaces;
	
	/* Context */
	public SOAPContext context;
	
	/* Constructor */
	public SOAPObject(String namespace,String type) {
		super();
		this.namespace = namespace;
		this.type = type;
		this.namespaces = new ArrayList<SOAPNamespace>();
	}
	
	public void write(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		// Tags are skipped only for an element that is both null and optional.
		if(!this.context.isnull || !this.context.optional) {
			this.writeHeader(s);
			this.writeContent(s);
			this.writeFooter(s);
		}
	}
	
	public void parse(XmlPullParser p) throws XmlPullParserException, IOException, ParseException, IllegalAccessException, InstantiationException {
		this.parseHeader(p);
		// An absent optional element consumed nothing, so the parser stays on whatever event
		// follows it.
		if(!this.context.isnull) {
			this.parseContent(p);
			this.parseFooter(p);
		}
	}
	
	public void writeHeader(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		// Prefixes must be set before startTag to be declared on this element.
		for(SOAPNamespace n : this.namespaces)
			s.setPrefix(n.prefix, n.namespace);
		s.startTag(this.getNamespace(), this.context.name);
	}

	public void parseHeader(XmlPullParser p) throws XmlPullParserException, IOException {
		if(this.context.optional) {
			if(p.getEventType() == XmlPullParser.START_TAG && p.getName().equals(this.context.name)) {
				p.next();
				this.context.isnull = false;
			}
			else
				this.context.isnull = true;
		}
		else {
			// A null namespace makes require check only the event type and tag name.
			p.require(XmlPullParser.START_TAG, null, this.context.name);
			p.next();
			this.context.isnull = false;
		}
	}
	
	public void writeFooter(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		s.endTag(this.getNamespace(), this.context.name);
	}

	public void parseFooter(XmlPullParser p) throws XmlPullParserException, IOException {
		p.require(XmlPullParser.END_TAG, null, this.context.name);
		p.next();
	}

	public void addNamespace(String prefix,String namespace) {
		this.namespaces.add(new SOAPNamespace(prefix,namespace));
	}

	public String getNamespace() {
		// With defined set and a parent present, tags take the parent's namespace. Header and
		// footer both use this, so they always match.
		if(this.context.parent != null && this.context.defined)
			return this.context.parent.namespace;
		else
			return this.namespace;
	}
	
	public Boolean isNull() {
		return this.context.isnull;
	}

	public abstract void parseContent(XmlPullParser p) throws XmlPullParserException, IOException, ParseException, IllegalAccessException, InstantiationException;

	public abstract void writeContent(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException;
	
}
