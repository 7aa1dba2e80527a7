/*
 * Turns the result of an address database updates call into a success flag and a display error
 * string, and keeps the raw SOAP reply for code in the same package. A null reply means the call
 * itself failed; otherwise the server's result code alone decides success.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeAddressDatabaseUpdatesResponse;
import it.selbera.chiamataxiplay.R;

import java.io.Serializable;

public class ControlCenterAddressDatabaseUpdatesResponse implements Serializable {

    private static final long serialVersionUID = -3146123735295163923L;

    public final boolean successo;
    public final String errore;
    final ControlCenterTypeAddressDatabaseUpdatesResponse response;

    public ControlCenterAddressDatabaseUpdatesResponse(ControlCenterTypeAddressDatabaseUpdatesResponse response, Exception exception) {

        if (response == null) {

            // With no reply, a mapped message for a known network error comes first, then the
            // exception's own message, then an empty string, so errore is not null on this path.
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

            // Only code 0 succeeds; for code 5 with description D, errore becomes the
            // resultinfo_format resource filled with D and then 5.
            this.successo = resultInfoCode == 0;
            this.errore =
                this.successo ?
                    null : String.format(ApplicationChiamaTaxi.getContext().getString(R.string.resultinfo_format), resultInfoDescription, resultInfoCode);
        }

        this.response = response;
    }
}
