/*
 * Per-child metadata set by SOAPComplexObject.add: element name, declared class, owning parent,
 * and flags for defined, created-by-add and optional.
 */
package it.selbera.chiamataxiclient.soap;

public class SOAPContext {
	public final String name;	
	public final Class<?> type;
	public final SOAPObject parent;
	public Boolean defined, isnull;
	public final Boolean optional;
	
	public SOAPContext(String name, Class<?> type, SOAPObject parent, Boolean defined, Boolean isnull, Boolean optional) {
		this.name = name;
		this.type = type;
		this.parent = parent;
		this.defined = defined;
		this.isnull = isnull;
		this.optional = optional;
	}
}
