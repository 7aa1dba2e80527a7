/*
 * Request body for reporting an uncaught exception. It combines a user id, the nested
 * application-info and exception-info types, and an Android version string.
 * ControlCenterWebService.UncaughtException sends it with the last invoke argument set to false
 * and ignores whatever invoke returns.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

public class ControlCenterTypeUncaughtExceptionRequest extends SOAPComplexObject {

    public final XSDTypeString UserId;
    public final ControlCenterTypeApplicationInfo ApplicationInfo;
    public final XSDTypeString AndroidVersion;
    public final ControlCenterTypeExceptionInfo ExceptionInfo;

    public ControlCenterTypeUncaughtExceptionRequest(
            XSDTypeString UserId,
            ControlCenterTypeApplicationInfo ApplicationInfo,
            XSDTypeString AndroidVersion,
            ControlCenterTypeExceptionInfo ExceptionInfo
    ) {
        super(ControlCenterNamespace.namespace, "UncaughtExceptionRequest");
        // Declares the prefix n for the control-center namespace on this element; among the types
        // here, only this request and the unknown-address request do so.
        addNamespace("n", ControlCenterNamespace.namespace);
        // UserId is the only optional field here; the other three are required.
        this.UserId = add("UserId", XSDTypeString.class, UserId, true, true);
        this.ApplicationInfo = add("ApplicationInfo", ControlCenterTypeApplicationInfo.class, ApplicationInfo, true, false);
        this.AndroidVersion = add("AndroidVersion", XSDTypeString.class, AndroidVersion, true, false);
        this.ExceptionInfo = add("ExceptionInfo", ControlCenterTypeExceptionInfo.class, ExceptionInfo, true, false);
    }

    /**
     * Passes null for all four fields, keeping the same registrations and flags as the full
     * constructor.
     */
    public ControlCenterTypeUncaughtExceptionRequest() {
        this(null, null, null, null);
    }

}
