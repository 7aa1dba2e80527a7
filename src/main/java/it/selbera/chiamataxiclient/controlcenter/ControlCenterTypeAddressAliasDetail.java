/*
 * Builds an AddressAliasDetail element from two integer identifiers, IDAlias and IDAddress, and a
 * string Name. All three are added in that order, each with a fifth argument of false. Each public
 * field keeps the result of its add call.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeInteger;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

public class ControlCenterTypeAddressAliasDetail extends SOAPComplexObject
{
    public final XSDTypeInteger IDAlias;
    public final XSDTypeInteger IDAddress;
    public final XSDTypeString Name;

    public ControlCenterTypeAddressAliasDetail(XSDTypeInteger IDAlias, XSDTypeInteger IDAddress, XSDTypeString Name)
    {
        super(ControlCenterNamespace.namespace, "AddressAliasDetail");
        this.IDAlias = add("IDAlias", XSDTypeInteger.class,IDAlias,true,false);
        // IDAddress has the same XSDTypeInteger type as the ID field of AddressDetail.
        this.IDAddress = add("IDAddress", XSDTypeInteger.class,IDAddress,true,false);
        this.Name = add("Name", XSDTypeString.class,Name,true,false);
    }

    public ControlCenterTypeAddressAliasDetail()
    {
        // Delegates with null for all three fields, in constructor order.
        this( null,null,null );
    }
}
