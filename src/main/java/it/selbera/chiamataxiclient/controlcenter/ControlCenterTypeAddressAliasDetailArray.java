/*
 * Array type whose container element is AddressAlias and whose items are AddressAliasDetail
 * elements, built from that class.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPArrayObject;

public class ControlCenterTypeAddressAliasDetailArray extends SOAPArrayObject<ControlCenterTypeAddressAliasDetail>
{
    public ControlCenterTypeAddressAliasDetailArray()
    {
        // The container name AddressAlias matches the field name that FullAddressDatabaseResponse
        // uses for this array.
        super(ControlCenterNamespace.namespace,"AddressAlias", "AddressAliasDetail", ControlCenterTypeAddressAliasDetail.class);
    }
}
