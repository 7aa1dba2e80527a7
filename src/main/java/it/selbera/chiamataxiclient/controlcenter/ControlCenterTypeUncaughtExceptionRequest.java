package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

/**
 * Request body for UncaughtException. It carries two nested complex types next to the plain string
 * fields.
 */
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
        super("http://controlcenter.chiamataxiclient.it", "UncaughtExceptionRequest");
        // Registers the "n" prefix for this namespace before any element is added.
        addNamespace("n", "http://controlcenter.chiamataxiclient.it");
        // UserId is the only field here added with true as the last argument; the other three pass
        // false.
        this.UserId = add("UserId", XSDTypeString.class, UserId, true, true);
        this.ApplicationInfo = add("ApplicationInfo", ControlCenterTypeApplicationInfo.class, ApplicationInfo, true, false);
        this.AndroidVersion = add("AndroidVersion", XSDTypeString.class, AndroidVersion, true, false);
        this.ExceptionInfo = add("ExceptionInfo", ControlCenterTypeExceptionInfo.class, ExceptionInfo, true, false);
    }

    public ControlCenterTypeUncaughtExceptionRequest() {
        this(null, null, null, null);
    }

}
