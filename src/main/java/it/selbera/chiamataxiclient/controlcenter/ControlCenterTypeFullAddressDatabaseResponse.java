/*
 * Builds the FullAddressDatabaseResponse element: a ResultInfo followed by an array of
 * AddressDetail items and an array of AddressAliasDetail items. Each field stores what add
 * returns.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;

public class ControlCenterTypeFullAddressDatabaseResponse extends SOAPComplexObject
{
    public final ControlCenterTypeResultInfo ResultInfo;
    public final ControlCenterTypeAddressDetailArray Address;
    public final ControlCenterTypeAddressAliasDetailArray AddressAlias;

    public ControlCenterTypeFullAddressDatabaseResponse(ControlCenterTypeResultInfo ResultInfo, ControlCenterTypeAddressDetailArray Address, ControlCenterTypeAddressAliasDetailArray AddressAlias)
    {
        super(ControlCenterNamespace.namespace, "FullAddressDatabaseResponse");
        // ResultInfo is required, while both arrays are optional.
        this.ResultInfo = add("ResultInfo", ControlCenterTypeResultInfo.class,ResultInfo,true,false);
        // Each field name here matches the container name that its array class passes to
        // SOAPArrayObject: Address for AddressDetailArray and AddressAlias for
        // AddressAliasDetailArray.
        this.Address = add("Address", ControlCenterTypeAddressDetailArray.class,Address,true,true);
        this.AddressAlias = add("AddressAlias", ControlCenterTypeAddressAliasDetailArray.class,AddressAlias,true,true);
    }

    public ControlCenterTypeFullAddressDatabaseResponse()
    {
        // Delegates with null for ResultInfo and both arrays.
        this( null,null,null );
    }
}
