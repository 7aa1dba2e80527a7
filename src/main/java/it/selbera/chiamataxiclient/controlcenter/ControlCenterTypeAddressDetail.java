/*
 * Builds an AddressDetail element from an integer ID and three strings, ZipCode, Type and Name.
 * Each is added in that order with a fifth argument of false, and the public field keeps what add
 * returns.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeInteger;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

public class ControlCenterTypeAddressDetail extends SOAPComplexObject
{
    public final XSDTypeInteger ID;
    public final XSDTypeString ZipCode;
    public final XSDTypeString Type;
    public final XSDTypeString Name;

    public ControlCenterTypeAddressDetail(XSDTypeInteger ID, XSDTypeString ZipCode, XSDTypeString Type, XSDTypeString Name)
    {
        super(ControlCenterNamespace.namespace, "AddressDetail");
        // ID is the only integer field here, and it has the same type as IDAddress in
        // AddressAliasDetail.
        this.ID = add("ID", XSDTypeInteger.class,ID,true,false);
        this.ZipCode = add("ZipCode", XSDTypeString.class,ZipCode,true,false);
        this.Type = add("Type", XSDTypeString.class,Type,true,false);
        this.Name = add("Name", XSDTypeString.class,Name,true,false);
    }

    public ControlCenterTypeAddressDetail()
    {
        // Delegates with four nulls, one for each field in constructor order.
        this( null,null,null,null );
    }
}
