/*
 * Reports the outcome of a registration as a success flag and error text. It also carries the
 * caller-supplied get-last-version result, so one object covers both calls.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeRegisterResponse;
import it.selbera.chiamataxiplay.R;

import java.io.Serializable;

public class ControlCenterRegisterResponse implements Serializable {

    private static final long serialVersionUID = 2798561044103421820L;

    public final boolean successo;
    public final String errore;
    final ControlCenterTypeRegisterResponse response;
    public final ControlCenterGetLastVersionResponse getLastVersionResponse;

    public ControlCenterRegisterResponse(ControlCenterTypeRegisterResponse response, Exception exception, ControlCenterGetLastVersionResponse getLastVersionResponse) {

        if (response == null) {

            // A null reply is a failed call: a mapped network message comes first, then the
            // exception's message, then an empty string.
            String exception_message = ControlCenterUtilities.getMappedErrorMessage(exception);

            if (exception_message != null)
                this.errore = exception_message;
            else
                this.errore = exception != null && exception.getMessage() != null ? exception.getMessage() : "";
            this.successo = false;
        }
        else {

            int resultInfoCode = response.ResultInfo.ResultCode.value;
            String resultInfoDescription = response.ResultInfo.ResultDescription.value;

            // Only code 0 counts as success; code 4 with description D yields resultinfo_format
            // filled with D, then 4.
            this.successo = resultInfoCode == 0;
            this.errore =
                this.successo ?
                    null : String.format(ApplicationChiamaTaxi.getContext().getString(R.string.resultinfo_format), resultInfoDescription, resultInfoCode);
        }

        this.response = response;
        // This is stored exactly as given, whether registration succeeded or failed.
        this.getLastVersionResponse = getLastVersionResponse;
    }
}
