/*
 * Builds a ResultInfo element from an integer ResultCode and a string ResultDescription, each
 * added with true as the fifth argument.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeInteger;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

/**
 * Added first in every response type here. Both of its own fields are optional.
 */
public class ControlCenterTypeResultInfo extends SOAPComplexObject
{
    public final XSDTypeInteger ResultCode;
    public final XSDTypeString ResultDescription;

    public ControlCenterTypeResultInfo(XSDTypeInteger ResultCode, XSDTypeString ResultDescription)
    {
        super(ControlCenterNamespace.namespace, "ResultInfo");
        // The code is an XSDTypeInteger and the description an XSDTypeString. Each response type
        // holds this class as a field rather than extending it.
        this.ResultCode = add("ResultCode", XSDTypeInteger.class,ResultCode,true,true);
        this.ResultDescription = add("ResultDescription", XSDTypeString.class,ResultDescription,true,true);
    }

    public ControlCenterTypeResultInfo()
    {
        // Passes null for both the code and the description.
        this( null,null );
    }
}
