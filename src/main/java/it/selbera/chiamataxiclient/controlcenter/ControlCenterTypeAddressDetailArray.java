/*
 * Array type whose container element is Address and whose items are AddressDetail elements.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPArrayObject;

public class ControlCenterTypeAddressDetailArray extends SOAPArrayObject<ControlCenterTypeAddressDetail>
{
    public ControlCenterTypeAddressDetailArray()
    {
        // The container name Address matches the Address field of FullAddressDatabaseResponse.
        super(ControlCenterNamespace.namespace,"Address", "AddressDetail", ControlCenterTypeAddressDetail.class);
    }
}
