package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;

/**
 * ResultInfo is added with last flag false and VersionInfo with true.
 */
public class ControlCenterTypeGetLastVersionResponse extends SOAPComplexObject
{
    public final ControlCenterTypeResultInfo ResultInfo;
    public final ControlCenterTypeVersionInfo VersionInfo;

    public ControlCenterTypeGetLastVersionResponse(ControlCenterTypeResultInfo ResultInfo, ControlCenterTypeVersionInfo VersionInfo)
    {
        super(ControlCenterNamespace.namespace, "GetLastVersionResponse");
        this.ResultInfo = add("ResultInfo", ControlCenterTypeResultInfo.class,ResultInfo,true,false);
        this.VersionInfo = add("VersionInfo", ControlCenterTypeVersionInfo.class,VersionInfo,true,true);
    }

    public ControlCenterTypeGetLastVersionResponse()
    {
        this( null,null );
    }
}
