/*
 * Reads the current user id from settings and wraps it in the SOAP request for the full address
 * database. Unlike the updates request, it carries no row version, only the user id, which is
 * fixed when the object is constructed.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeFullAddressDatabaseRequest;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

import java.io.Serializable;

public class ControlCenterFullAddressDatabaseRequest implements Serializable {

    private static final long serialVersionUID = -8241720505334544084L;

    public final String UserId;

    public ControlCenterFullAddressDatabaseRequest() {

        SettingsChiamaTaxi settings = ApplicationChiamaTaxi.getSettings();
        this.UserId = settings.getUserId();
    }

    public ControlCenterTypeFullAddressDatabaseRequest getRequest() {

        return new ControlCenterTypeFullAddressDatabaseRequest(
                new XSDTypeString(UserId)
        );
    }
}
