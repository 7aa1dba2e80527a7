/*
 * Body element whose first child is the optional Fault, because the field initializer runs before
 * either constructor body; the second constructor appends the payload after it.
 */
package it.selbera.chiamataxiclient.soap;

public class SOAPBody extends SOAPComplexObject {
	public final SOAPFault fault = add("Fault", SOAPFault.class, null, true, true);
	public SOAPObject object = null;

	public SOAPBody() {
		super(SOAPNamespace.soapenvelope, "Body");
	}	
	
	public SOAPBody(String name, Class<?> type, SOAPObject object) {
		this();
		this.object = add(name, type, object, false, true);
	}
}
