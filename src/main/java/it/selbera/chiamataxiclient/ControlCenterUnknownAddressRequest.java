/*
 * Pairs a caller-supplied address string with the current user id from settings, and wraps both in
 * the SOAP request that reports an unknown address. The user id is read once, in the constructor,
 * and both values are fixed after that.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeUnknownAddressRequest;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

import java.io.Serializable;

public class ControlCenterUnknownAddressRequest implements Serializable {

    private static final long serialVersionUID = -7892624631964152726L;

    public final String UserId;
    public final String Address;

    public ControlCenterUnknownAddressRequest(String Address) {

        SettingsChiamaTaxi settings = ApplicationChiamaTaxi.getSettings();

        this.UserId = settings.getUserId();
        this.Address = Address;
    }

    public ControlCenterTypeUnknownAddressRequest getRequest() {

        return new ControlCenterTypeUnknownAddressRequest(
                new XSDTypeString(UserId),
                new XSDTypeString(Address)
        );
    }
}
