/*
 * Builds a Position element with two double fields, Latitude then Longitude, each added with false
 * as the fifth argument.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeDouble;

public class ControlCenterTypePosition extends SOAPComplexObject
{
    public final XSDTypeDouble Latitude;
    public final XSDTypeDouble Longitude;

    public ControlCenterTypePosition(XSDTypeDouble Latitude, XSDTypeDouble Longitude)
    {
        super(ControlCenterNamespace.namespace, "Position");
        this.Latitude = add("Latitude", XSDTypeDouble.class,Latitude,true,false);
        this.Longitude = add("Longitude", XSDTypeDouble.class,Longitude,true,false);
    }

    public ControlCenterTypePosition()
    {
        // Passes null for both coordinates.
        this( null,null );
    }
}
