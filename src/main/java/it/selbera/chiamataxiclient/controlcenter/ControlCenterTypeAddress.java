/*
 * Builds an Address element with two string children, Route and StreetNumber. Each child is
 * registered through add with a fifth argument of false.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

public class ControlCenterTypeAddress extends SOAPComplexObject
{
    public final XSDTypeString Route;
    public final XSDTypeString StreetNumber;

    public ControlCenterTypeAddress(XSDTypeString Route, XSDTypeString StreetNumber)
    {
        super(ControlCenterNamespace.namespace, "Address");
        // The field stores the value that add returns, not the constructor argument itself, so it
        // holds whatever the superclass hands back.
        this.Route = add("Route", XSDTypeString.class,Route,true,false);
        this.StreetNumber = add("StreetNumber", XSDTypeString.class,StreetNumber,true,false);
    }

    public ControlCenterTypeAddress()
    {
        // The no-argument form delegates with null for both children; add receives those nulls
        // unchanged.
        this( null,null );
    }
}
