/*
 * Carries version data in three fields: an integer VersionCode, a DownloadURL string and a boolean
 * Mandatory flag, each registered through add with identical flags. The class only holds these
 * values and has no comparison or validation logic. The no-argument constructor leaves all three
 * null.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeBoolean;
import it.selbera.chiamataxiclient.soap.XSDTypeInteger;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

public class ControlCenterTypeVersionInfo extends SOAPComplexObject {

    public final XSDTypeInteger VersionCode;
    public final XSDTypeString DownloadURL;
    public final XSDTypeBoolean Mandatory;

    public ControlCenterTypeVersionInfo(
            XSDTypeInteger VersionCode,
            XSDTypeString DownloadURL,
            XSDTypeBoolean Mandatory
    ) {
        super(ControlCenterNamespace.namespace, "VersionInfo");
        this.VersionCode = add("VersionCode", XSDTypeInteger.class, VersionCode, true, false);
        this.DownloadURL = add("DownloadURL", XSDTypeString.class, DownloadURL, true, false);
        this.Mandatory = add("Mandatory", XSDTypeBoolean.class, Mandatory, true, false);
    }

    public ControlCenterTypeVersionInfo() {
        this(null, null, null);
    }

}
