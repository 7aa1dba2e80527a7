/*
 * Records a call trace: the user id from settings plus the caller-supplied route, street number
 * and call id. getRequest nests the route and street number into an address element placed between
 * the user id and the call id. Only the user id comes from settings; it is read once, when the
 * instance is constructed.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeAddress;
import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeTraceCallRequest;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

import java.io.Serializable;

public class ControlCenterTraceCallRequest implements Serializable {

    private static final long serialVersionUID = -8105472649392210513L;

    public final String UserId;
    public final String Route;
    public final String StreetNumber;
    public final String CallId;

    public ControlCenterTraceCallRequest(String Route, String StreetNumber, String CallId) {

        SettingsChiamaTaxi settings = ApplicationChiamaTaxi.getSettings();

        this.UserId = settings.getUserId();
        this.Route = Route;
        this.StreetNumber = StreetNumber;
        this.CallId = CallId;
    }

    public ControlCenterTypeTraceCallRequest getRequest() {

        return new ControlCenterTypeTraceCallRequest(
                new XSDTypeString(UserId),
                new ControlCenterTypeAddress(
                        new XSDTypeString(Route),
                        new XSDTypeString(StreetNumber)
                ),
                new XSDTypeString(CallId)
        );
    }
}
