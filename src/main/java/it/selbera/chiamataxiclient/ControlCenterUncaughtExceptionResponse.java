/*
 * Carries only the exception from sending an uncaught exception report. The task leaves it null
 * when the web service call raised none of the SOAP exceptions it catches.
 */
package it.selbera.chiamataxiclient;

import java.io.Serializable;

public class ControlCenterUncaughtExceptionResponse implements Serializable {

    private static final long serialVersionUID = 3221640976278210957L;

    public final Exception exception;

    public ControlCenterUncaughtExceptionResponse(Exception exception) {

        this.exception = exception;
    }
}
