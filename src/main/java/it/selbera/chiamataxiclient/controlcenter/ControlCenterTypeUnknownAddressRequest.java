/*
 * Request body carrying a user id and an address, both as plain strings; unlike TraceCallRequest,
 * it does not use the structured address type. It also declares the n namespace prefix.
 * ControlCenterWebService.UnknownAddress sends it and returns nothing.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

public class ControlCenterTypeUnknownAddressRequest extends SOAPComplexObject {

    public final XSDTypeString UserId;
    public final XSDTypeString Address;

    public ControlCenterTypeUnknownAddressRequest(
            XSDTypeString UserId,
            XSDTypeString Address
    ) {
        super(ControlCenterNamespace.namespace, "UnknownAddressRequest");
        addNamespace("n", ControlCenterNamespace.namespace);
        this.UserId = add("UserId", XSDTypeString.class, UserId, true, false);
        this.Address = add("Address", XSDTypeString.class, Address, true, false);
    }

    public ControlCenterTypeUnknownAddressRequest() {
        this(null, null);
    }

}
