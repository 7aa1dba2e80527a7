/*
 * Base for single-value elements. The value is written as its toString text, and the element
 * counts as null when the context says so or the value is null.
 */
package it.selbera.chiamataxiclient.soap;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public abstract class SOAPPrimitiveObject<T> extends SOAPObject {

	/* Value */
	public T value;
	
	/* Constructor */
	public SOAPPrimitiveObject(String namespace, String type, T value) {
		super(namespace,type);
		this.value = value;
	}

	/* Write Content */
	public void writeContent(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		// A null value writes no text, leaving an empty element.
		if(this.value != null)
			s.text(this.value.toString());
	}
	
	@Override
	public Boolean isNull() {
		return super.isNull() || this.value == null;
	}
	
}
