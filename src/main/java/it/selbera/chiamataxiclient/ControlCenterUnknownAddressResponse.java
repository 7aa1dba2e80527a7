/*
 * Carries only an exception for an unknown address report; it holds no reply data from the server.
 */
package it.selbera.chiamataxiclient;

import java.io.Serializable;

public class ControlCenterUnknownAddressResponse implements Serializable {

    private static final long serialVersionUID = 2631599048608279864L;

    public final Exception exception;

    public ControlCenterUnknownAddressResponse(Exception exception) {

        this.exception = exception;
    }
}
