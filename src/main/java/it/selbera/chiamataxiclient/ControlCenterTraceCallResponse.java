/*
 * Carries only an exception for a trace call; it holds no reply data from the server.
 */
package it.selbera.chiamataxiclient;

import java.io.Serializable;

public class ControlCenterTraceCallResponse implements Serializable {

    private static final long serialVersionUID = 5265893188528230523L;

    public final Exception exception;

    public ControlCenterTraceCallResponse(Exception exception) {

        this.exception = exception;
    }
}
