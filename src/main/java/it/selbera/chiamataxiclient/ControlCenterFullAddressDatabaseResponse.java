/*
 * Turns the result of a full address database call into a success flag and error text, and keeps
 * the raw SOAP reply for readers in this package. A null reply is a failed call, and a present
 * reply succeeds only on result code 0.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeFullAddressDatabaseResponse;
import it.selbera.chiamataxiplay.R;

import java.io.Serializable;

public class ControlCenterFullAddressDatabaseResponse implements Serializable {

    private static final long serialVersionUID = 3507445798000849335L;

    public final boolean successo;
    public final String errore;
    final ControlCenterTypeFullAddressDatabaseResponse response;

    public ControlCenterFullAddressDatabaseResponse(ControlCenterTypeFullAddressDatabaseResponse response, Exception exception) {

        if (response == null) {

            // With a null reply, a mapped message for a known network error wins; otherwise the
            // exception's message is used, or an empty string when there is no exception or no
            // message.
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

            // A nonzero code is a failure even though a reply arrived; for example, code 2 with
            // description D yields resultinfo_format filled with D, then 2.
            this.successo = resultInfoCode == 0;
            this.errore =
                this.successo ?
                    null : String.format(ApplicationChiamaTaxi.getContext().getString(R.string.resultinfo_format), resultInfoDescription, resultInfoCode);
        }

        this.response = response;
    }
}
