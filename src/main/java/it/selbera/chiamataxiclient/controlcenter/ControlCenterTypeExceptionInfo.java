/*
 * Builds an ExceptionInfo element with a timestamp and two text fields. All three are added in
 * constructor order with true as the fifth argument.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeCDATAString;
import it.selbera.chiamataxiclient.soap.XSDTypeDateTime;

/**
 * Timestamp is a date-time. StackTrace and Log are sent as CDATA.
 */
public class ControlCenterTypeExceptionInfo extends SOAPComplexObject
{
    public final XSDTypeDateTime Timestamp;
    public final XSDTypeCDATAString StackTrace;
    public final XSDTypeCDATAString Log;

    public ControlCenterTypeExceptionInfo(XSDTypeDateTime Timestamp, XSDTypeCDATAString StackTrace, XSDTypeCDATAString Log)
    {
        super(ControlCenterNamespace.namespace, "ExceptionInfo");
        // Unlike most types here, even the first field passes true as the fifth argument of add.
        this.Timestamp = add("Timestamp", XSDTypeDateTime.class,Timestamp,true,true);
        this.StackTrace = add("StackTrace", XSDTypeCDATAString.class,StackTrace,true,true);
        this.Log = add("Log", XSDTypeCDATAString.class,Log,true,true);
    }

    public ControlCenterTypeExceptionInfo()
    {
        // Delegates with null for Timestamp, StackTrace and Log.
        this( null,null,null );
    }
}
