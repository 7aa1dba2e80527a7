/*
 * Pairs a download request with its outcome. Success means no exception was passed; otherwise
 * errore holds the exception's message, or an empty string when that message is null.
 */
package it.selbera.chiamataxiclient;

import java.io.Serializable;

public class ControlCenterDownloadResponse implements Serializable {

    private static final long serialVersionUID = 8150634896007189518L;

    public final ControlCenterDownloadRequest dati;
    public final boolean successo;
    public final String errore;

    public ControlCenterDownloadResponse(ControlCenterDownloadRequest dati, Exception exception) {

        this.dati = dati;

        this.successo = exception == null;
        this.errore = this.successo ? null : exception.getMessage() == null ? "" : exception.getMessage();
    }
}
