package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

/**
 * Address element type holding Route and StreetNumber, both strings added with the same flags.
 */
public class ControlCenterTypeAddress extends SOAPComplexObject
{
    public final XSDTypeString Route;
    public final XSDTypeString StreetNumber;

    public ControlCenterTypeAddress(XSDTypeString Route, XSDTypeString StreetNumber)
    {
        super(ControlCenterNamespace.namespace, "Address");
        // Each field is assigned from what add returns, not the argument itself.
        this.Route = add("Route", XSDTypeString.class,Route,true,false);
        this.StreetNumber = add("StreetNumber", XSDTypeString.class,StreetNumber,true,false);
    }

    /**
     * Passes null for both fields, so their contents depend on what add returns for null.
     */
    public ControlCenterTypeAddress()
    {
        this( null,null );
    }
}
