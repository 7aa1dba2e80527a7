/*
 * Builds the GetLastVersionResponse element, which pairs a ResultInfo with a VersionInfo.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;

/**
 * ResultInfo is required and VersionInfo optional.
 */
public class ControlCenterTypeGetLastVersionResponse extends SOAPComplexObject
{
    public final ControlCenterTypeResultInfo ResultInfo;
    public final ControlCenterTypeVersionInfo VersionInfo;

    public ControlCenterTypeGetLastVersionResponse(ControlCenterTypeResultInfo ResultInfo, ControlCenterTypeVersionInfo VersionInfo)
    {
        super(ControlCenterNamespace.namespace, "GetLastVersionResponse");
        this.ResultInfo = add("ResultInfo", ControlCenterTypeResultInfo.class,ResultInfo,true,false);
        // VersionInfo passes true as the fifth argument of add, and ResultInfo passes false.
        this.VersionInfo = add("VersionInfo", ControlCenterTypeVersionInfo.class,VersionInfo,true,true);
    }

    public ControlCenterTypeGetLastVersionResponse()
    {
        // Delegates with null for both fields.
        this( null,null );
    }
}
