/*
 * Array type whose container element is Update and whose items are AddressUpdateDetail elements.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPArrayObject;

public class ControlCenterTypeAddressUpdateDetailArray extends SOAPArrayObject<ControlCenterTypeAddressUpdateDetail>
{
    public ControlCenterTypeAddressUpdateDetailArray()
    {
        // The container name Update matches the Update field of AddressDatabaseUpdatesResponse.
        super(ControlCenterNamespace.namespace,"Update", "AddressUpdateDetail", ControlCenterTypeAddressUpdateDetail.class);
    }
}
