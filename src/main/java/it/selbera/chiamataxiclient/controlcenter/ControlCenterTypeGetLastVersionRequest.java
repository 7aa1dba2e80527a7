/*
 * Builds the GetLastVersionRequest element from a UserId, a nested ApplicationInfo and an
 * AndroidVersion string, added in that order with false as each fifth argument.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

/**
 * Carries the same ApplicationInfo and AndroidVersion as RegisterRequest, plus UserId. All three
 * fields are required.
 */
public class ControlCenterTypeGetLastVersionRequest extends SOAPComplexObject
{
    public final XSDTypeString UserId;
    public final ControlCenterTypeApplicationInfo ApplicationInfo;
    public final XSDTypeString AndroidVersion;

    public ControlCenterTypeGetLastVersionRequest(XSDTypeString UserId, ControlCenterTypeApplicationInfo ApplicationInfo, XSDTypeString AndroidVersion)
    {
        super(ControlCenterNamespace.namespace, "GetLastVersionRequest");
        // UserId is added first, so the two fields shared with RegisterRequest follow it in the
        // same relative order.
        this.UserId = add("UserId", XSDTypeString.class,UserId,true,false);
        this.ApplicationInfo = add("ApplicationInfo", ControlCenterTypeApplicationInfo.class,ApplicationInfo,true,false);
        this.AndroidVersion = add("AndroidVersion", XSDTypeString.class,AndroidVersion,true,false);
    }

    public ControlCenterTypeGetLastVersionRequest()
    {
        // Delegates with null for all three fields.
        this( null,null,null );
    }
}
