/*
 * Holds the six string fields of the SIPInfo complex type in the control-center namespace, so that
 * the SOAP layer can build or read that element. The constructor registers each field through add
 * in declaration order, always with the same two flags, and keeps the object add returns in the
 * matching final field. The no-argument constructor takes the same path with nulls.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

/**
 * Structure for the SIPInfo complex type in the controlcenter namespace.
 */
public class ControlCenterTypeSIPInfo extends SOAPComplexObject {

    public final XSDTypeString SIPServer;
    public final XSDTypeString SIPServerNumber;
    public final XSDTypeString STUNServer;
    public final XSDTypeString SIPNumber;
    public final XSDTypeString SIPUserName;
    public final XSDTypeString SIPPassword;

    public ControlCenterTypeSIPInfo(
            XSDTypeString SIPServer,
            XSDTypeString SIPServerNumber,
            XSDTypeString STUNServer,
            XSDTypeString SIPNumber,
            XSDTypeString SIPUserName,
            XSDTypeString SIPPassword
    ) {
        super(ControlCenterNamespace.namespace, "SIPInfo");
        this.SIPServer = add("SIPServer", XSDTypeString.class, SIPServer, true, false);
        this.SIPServerNumber = add("SIPServerNumber", XSDTypeString.class, SIPServerNumber, true, false);
        this.STUNServer = add("STUNServer", XSDTypeString.class, STUNServer, true, false);
        this.SIPNumber = add("SIPNumber", XSDTypeString.class, SIPNumber, true, false);
        this.SIPUserName = add("SIPUserName", XSDTypeString.class, SIPUserName, true, false);
        this.SIPPassword = add("SIPPassword", XSDTypeString.class, SIPPassword, true, false);
    }

    /**
     * Delegates with null for every field, so all six are still registered through add under the
     * same names and flags as in the full constructor.
     */
    public ControlCenterTypeSIPInfo() {
        this(null, null, null, null, null, null);
    }

}
