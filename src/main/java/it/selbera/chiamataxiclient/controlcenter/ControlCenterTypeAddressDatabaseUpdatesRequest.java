/*
 * Builds the AddressDatabaseUpdatesRequest element from a string user id and a long row version.
 * Both are added in constructor order, and each public field stores add's return value.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeLong;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

/**
 * Carries UserId and a long-valued LastAddressUpdateRowVersion, both required.
 */
public class ControlCenterTypeAddressDatabaseUpdatesRequest extends SOAPComplexObject
{
    public final XSDTypeString UserId;
    public final XSDTypeLong LastAddressUpdateRowVersion;

    public ControlCenterTypeAddressDatabaseUpdatesRequest(XSDTypeString UserId, XSDTypeLong LastAddressUpdateRowVersion)
    {
        super(ControlCenterNamespace.namespace, "AddressDatabaseUpdatesRequest");
        this.UserId = add("UserId", XSDTypeString.class,UserId,true,false);
        // The row version is an XSDTypeLong, the same type as RowVersion in AddressUpdateDetail
        // and CurrentMaxAddressUpdateRowVersion in the register response, so either value can be
        // passed here without conversion.
        this.LastAddressUpdateRowVersion = add("LastAddressUpdateRowVersion", XSDTypeLong.class,LastAddressUpdateRowVersion,true,false);
    }

    public ControlCenterTypeAddressDatabaseUpdatesRequest()
    {
        // Passes null for both the user id and the row version.
        this( null,null );
    }
}
