/*
 * Builds the registration response. It holds a ResultInfo, a UserId, SIP settings, system
 * parameters and the current maximum address row version, added in constructor order. The row
 * version shares its long type with the version sent in AddressDatabaseUpdatesRequest.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeLong;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

/**
 * The element type name is Register_1_1_0Response. UserId and SIPInfo are optional, while
 * SystemParameters and CurrentMaxAddressUpdateRowVersion are required, like ResultInfo.
 */
public class ControlCenterTypeRegisterResponse extends SOAPComplexObject
{
    public final ControlCenterTypeResultInfo ResultInfo;
    public final XSDTypeString UserId;
    public final ControlCenterTypeSIPInfo SIPInfo;
    public final ControlCenterTypeSystemParameters SystemParameters;
    public final XSDTypeLong CurrentMaxAddressUpdateRowVersion;

    /**
     * Five positional parameters in element order. Callers must keep UserId and SIPInfo between
     * ResultInfo and SystemParameters.
     */
    public ControlCenterTypeRegisterResponse(ControlCenterTypeResultInfo ResultInfo,
                                             XSDTypeString UserId,
                                             ControlCenterTypeSIPInfo SIPInfo,
                                             ControlCenterTypeSystemParameters SystemParameters,
                                             XSDTypeLong CurrentMaxAddressUpdateRowVersion)
    {
        super(ControlCenterNamespace.namespace, "Register_1_1_0Response");
        this.ResultInfo = add("ResultInfo", ControlCenterTypeResultInfo.class,ResultInfo,true,false);
        // The UserId string has the same type as the UserId field of the FullAddressDatabase,
        // AddressDatabaseUpdates and GetLastVersion requests, so it can be passed to them
        // unchanged.
        this.UserId = add("UserId", XSDTypeString.class,UserId,true,true);
        this.SIPInfo = add("SIPInfo", ControlCenterTypeSIPInfo.class,SIPInfo,true,true);
        this.SystemParameters = add("SystemParameters", ControlCenterTypeSystemParameters.class,SystemParameters,true,false);
        // CurrentMaxAddressUpdateRowVersion is an XSDTypeLong, the same type as
        // LastAddressUpdateRowVersion in AddressDatabaseUpdatesRequest and RowVersion in
        // AddressUpdateDetail.
        this.CurrentMaxAddressUpdateRowVersion = add("CurrentMaxAddressUpdateRowVersion", XSDTypeLong.class,CurrentMaxAddressUpdateRowVersion,true,false);
    }

    public ControlCenterTypeRegisterResponse()
    {
        // Delegates with null for all five fields.
        this( null,null,null,null,null );
    }
}
