/*
 * Builds the registration request from a nested ApplicationInfo and an AndroidVersion string, both
 * added with false as the fifth argument.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

public class ControlCenterTypeRegisterRequest extends SOAPComplexObject
{
    public final ControlCenterTypeApplicationInfo ApplicationInfo;
    public final XSDTypeString AndroidVersion;

    public ControlCenterTypeRegisterRequest(ControlCenterTypeApplicationInfo ApplicationInfo,
                                            XSDTypeString AndroidVersion)
    {
        // The element name Register_1_1_0Request carries a version suffix that the class name
        // lacks; the matching response uses the same suffix.
        super(ControlCenterNamespace.namespace, "Register_1_1_0Request");
        this.ApplicationInfo = add("ApplicationInfo", ControlCenterTypeApplicationInfo.class,ApplicationInfo,true,false);
        this.AndroidVersion = add("AndroidVersion", XSDTypeString.class,AndroidVersion,true,false);
    }

    public ControlCenterTypeRegisterRequest()
    {
        // Delegates with null for both fields.
        this( null,null );
    }
}
