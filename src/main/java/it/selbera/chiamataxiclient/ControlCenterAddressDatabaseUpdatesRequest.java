/*
 * Captures the current user id from settings and the caller's last known address row version, then
 * turns both into the SOAP request for address database updates. The user id is read once, in the
 * constructor, so a settings change afterwards does not alter an instance that already exists.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeAddressDatabaseUpdatesRequest;
import it.selbera.chiamataxiclient.soap.XSDTypeLong;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

import java.io.Serializable;

public class ControlCenterAddressDatabaseUpdatesRequest implements Serializable {

    private static final long serialVersionUID = 3966224720643481231L;

    public final String UserId;
    public final Long LastAddressUpdateRowVersion;

    public ControlCenterAddressDatabaseUpdatesRequest(Long LastAddressUpdateRowVersion) {

        SettingsChiamaTaxi settings = ApplicationChiamaTaxi.getSettings();

        this.UserId = settings.getUserId();
        this.LastAddressUpdateRowVersion = LastAddressUpdateRowVersion;
    }

    public ControlCenterTypeAddressDatabaseUpdatesRequest getRequest() {

        return new ControlCenterTypeAddressDatabaseUpdatesRequest(
                new XSDTypeString(UserId),
                new XSDTypeLong(LastAddressUpdateRowVersion)
        );
    }
}
