/*
 * Builds one flat AddressUpdateDetail element that holds a long RowVersion, a string ChangeType,
 * four address fields and three alias fields. The address fields repeat the names and types of
 * AddressDetail under an Address prefix. The alias fields repeat those of AddressAliasDetail under
 * an AddressAlias prefix. The nine add calls run in the same order as the constructor parameters.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeInteger;
import it.selbera.chiamataxiclient.soap.XSDTypeLong;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

/**
 * One change row. RowVersion and ChangeType are required. Every address and alias field is
 * optional, unlike the fields of the other detail types.
 */
public class ControlCenterTypeAddressUpdateDetail extends SOAPComplexObject
{
    public final XSDTypeLong RowVersion;
    public final XSDTypeString ChangeType;
    public final XSDTypeInteger AddressID;
    public final XSDTypeString AddressZipCode;
    public final XSDTypeString AddressType;
    public final XSDTypeString AddressName;
    public final XSDTypeInteger AddressAliasID;
    public final XSDTypeInteger AddressAliasAddressID;
    public final XSDTypeString AddressAliasName;

    /**
     * Positional callers must pass all nine arguments in declared order: RowVersion and ChangeType
     * first, then the four address fields, then the three alias fields.
     */
    public ControlCenterTypeAddressUpdateDetail(XSDTypeLong RowVersion, XSDTypeString ChangeType, XSDTypeInteger AddressID, XSDTypeString AddressZipCode, XSDTypeString AddressType, XSDTypeString AddressName, XSDTypeInteger AddressAliasID, XSDTypeInteger AddressAliasAddressID, XSDTypeString AddressAliasName)
    {
        super(ControlCenterNamespace.namespace, "AddressUpdateDetail");
        this.RowVersion = add("RowVersion", XSDTypeLong.class,RowVersion,true,false);
        this.ChangeType = add("ChangeType", XSDTypeString.class,ChangeType,true,false);
        // From here on, every add passes true as its fifth argument. Only RowVersion and
        // ChangeType above pass false.
        this.AddressID = add("AddressID", XSDTypeInteger.class,AddressID,true,true);
        this.AddressZipCode = add("AddressZipCode", XSDTypeString.class,AddressZipCode,true,true);
        this.AddressType = add("AddressType", XSDTypeString.class,AddressType,true,true);
        this.AddressName = add("AddressName", XSDTypeString.class,AddressName,true,true);
        // AddressAliasAddressID is an integer, like IDAddress in AddressAliasDetail, and it sits
        // beside AddressID, which has the same type.
        this.AddressAliasID = add("AddressAliasID", XSDTypeInteger.class,AddressAliasID,true,true);
        this.AddressAliasAddressID = add("AddressAliasAddressID", XSDTypeInteger.class,AddressAliasAddressID,true,true);
        this.AddressAliasName = add("AddressAliasName", XSDTypeString.class,AddressAliasName,true,true);
    }

    public ControlCenterTypeAddressUpdateDetail()
    {
        // Nine nulls, one for each field in constructor order.
        this( null,null,null,null,null,null,null,null,null );
    }
}
