/*
 * Builds the FullAddressDatabaseRequest element, which carries only a string UserId added with a
 * fifth argument of false.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

public class ControlCenterTypeFullAddressDatabaseRequest extends SOAPComplexObject
{
    public final XSDTypeString UserId;

    public ControlCenterTypeFullAddressDatabaseRequest(XSDTypeString UserId)
    {
        super(ControlCenterNamespace.namespace, "FullAddressDatabaseRequest");
        this.UserId = add("UserId", XSDTypeString.class,UserId,true,false);
    }

    public ControlCenterTypeFullAddressDatabaseRequest()
    {
        // Passes null as the only field value.
        this( null );
    }
}
