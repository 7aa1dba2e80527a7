/*
 * Builds an ApplicationInfo element with five children: a package string, an integer version code,
 * a version name, a device identifier and a SIM serial number. Each is added in constructor order
 * with true as its fifth argument. Both RegisterRequest and GetLastVersionRequest hold an instance
 * of this class as a field.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeInteger;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

/**
 * Nested in both RegisterRequest and GetLastVersionRequest. Every field here is optional, unlike
 * those requests' own fields.
 */
public class ControlCenterTypeApplicationInfo extends SOAPComplexObject
{
    public final XSDTypeString Package;
    /**
     * VersionCode is the only integer field; the other four are XSDTypeString.
     */
    public final XSDTypeInteger VersionCode;
    public final XSDTypeString VersionName;
    public final XSDTypeString DeviceIdentifier;
    public final XSDTypeString SimSerialNumber;

    public ControlCenterTypeApplicationInfo(XSDTypeString Package, XSDTypeInteger VersionCode, XSDTypeString VersionName, XSDTypeString DeviceIdentifier, XSDTypeString SimSerialNumber)
    {
        super(ControlCenterNamespace.namespace, "ApplicationInfo");
        // The fourth argument of add is true in every call across these types; only the fifth
        // argument varies, and here it is true for all five fields.
        this.Package = add("Package", XSDTypeString.class,Package,true,true);
        this.VersionCode = add("VersionCode", XSDTypeInteger.class,VersionCode,true,true);
        this.VersionName = add("VersionName", XSDTypeString.class,VersionName,true,true);
        this.DeviceIdentifier = add("DeviceIdentifier", XSDTypeString.class,DeviceIdentifier,true,true);
        this.SimSerialNumber = add("SimSerialNumber", XSDTypeString.class,SimSerialNumber,true,true);
    }

    public ControlCenterTypeApplicationInfo()
    {
        // Delegates with null for all five fields.
        this( null,null,null,null,null );
    }
}
