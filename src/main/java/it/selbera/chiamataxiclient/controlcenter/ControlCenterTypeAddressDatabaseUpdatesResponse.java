/*
 * Builds the AddressDatabaseUpdatesResponse element, which pairs a ResultInfo with an array of
 * AddressUpdateDetail items held in the Update field.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;

/**
 * ResultInfo comes first and is required, as in every response type here; Update is optional.
 */
public class ControlCenterTypeAddressDatabaseUpdatesResponse extends SOAPComplexObject
{
    public final ControlCenterTypeResultInfo ResultInfo;
    public final ControlCenterTypeAddressUpdateDetailArray Update;

    public ControlCenterTypeAddressDatabaseUpdatesResponse(ControlCenterTypeResultInfo ResultInfo, ControlCenterTypeAddressUpdateDetailArray Update)
    {
        super(ControlCenterNamespace.namespace, "AddressDatabaseUpdatesResponse");
        this.ResultInfo = add("ResultInfo", ControlCenterTypeResultInfo.class,ResultInfo,true,false);
        // Update is the only add call in this class whose fifth argument is true. Its array class
        // wraps the items in an Update container of AddressUpdateDetail elements.
        this.Update = add("Update", ControlCenterTypeAddressUpdateDetailArray.class,Update,true,true);
    }

    public ControlCenterTypeAddressDatabaseUpdatesResponse()
    {
        // Delegates with null for both ResultInfo and Update.
        this( null,null );
    }
}
