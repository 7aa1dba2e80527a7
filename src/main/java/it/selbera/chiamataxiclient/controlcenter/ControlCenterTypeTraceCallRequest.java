/*
 * Request body for tracing a call, made of a user id string, a structured ControlCenterTypeAddress
 * and a call id string, each registered through add with the same flags.
 * ControlCenterWebService.TraceCall sends it and expects no response element. The no-argument
 * constructor sets all three to null.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

public class ControlCenterTypeTraceCallRequest extends SOAPComplexObject {

    public final XSDTypeString UserId;
    public final ControlCenterTypeAddress Address;
    public final XSDTypeString CallId;

    public ControlCenterTypeTraceCallRequest(
            XSDTypeString UserId,
            ControlCenterTypeAddress Address,
            XSDTypeString CallId
    ) {
        super(ControlCenterNamespace.namespace, "TraceCallRequest");
        this.UserId = add("UserId", XSDTypeString.class, UserId, true, false);
        this.Address = add("Address", ControlCenterTypeAddress.class, Address, true, false);
        this.CallId = add("CallId", XSDTypeString.class, CallId, true, false);
    }

    public ControlCenterTypeTraceCallRequest() {
        this(null, null, null);
    }

}
