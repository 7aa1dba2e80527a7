/*
 * Interprets a get-last-version reply as flags the caller can act on: success, an offered download
 * URL, whether that update is mandatory, and whether the app is already current. A null reply
 * means the call failed, and every field gets a neutral value. Otherwise result code 0 offers a
 * download URL and a mandatory flag, 1 marks the app as up to date, and any other code becomes
 * formatted error text.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeGetLastVersionResponse;
import it.selbera.chiamataxiplay.R;

import java.io.Serializable;

public class ControlCenterGetLastVersionResponse implements Serializable {

    private static final long serialVersionUID = 6648183662112125335L;

    public final int resultcode;
    public final boolean successo;
    public final String errore;
    public final String url;
    public final boolean mandatory;
    public final boolean updated;

    public ControlCenterGetLastVersionResponse(ControlCenterTypeGetLastVersionResponse response, Exception exception) {

        // resultcode is 0 here and also on a server success, so callers must test successo rather
        // than resultcode to tell the two cases apart.
        if (response == null) {

            /* Get resultcode. */
            this.resultcode = 0;

            /* Get exception message. */
            String exception_message = ControlCenterUtilities.getMappedErrorMessage(exception);

            if (exception_message != null)
                this.errore = exception_message;
            else
                this.errore = exception != null && exception.getMessage() != null ? exception.getMessage() : "";

            // Every update field is cleared, so a failed call is never read as an offered update.
            this.successo = false;
            this.url = null;
            this.mandatory = false;
            this.updated = false;
        }
        else {

            /* Get resultcode. */
            this.resultcode = response.ResultInfo.ResultCode.value;

            /* Get resultinfo description. */
            String resultInfoDescription = response.ResultInfo.ResultDescription.value;

            /*
            * Get success/failure status:
            * ResultInfo.ResultCode 0: success (download URL, Mandatory).
            * ResultInfo.ResultCode 1: success (already up to date).
            * All other cases: error.
            * */

            if (resultcode == 0) {

                this.successo = true;
                this.errore = null;

                this.url = response.VersionInfo.DownloadURL.value;
                this.mandatory = response.VersionInfo.Mandatory.value;
                // updated is false here because an update is being offered; it is true only for
                // code 1.
                this.updated = false;
            }
            else if (resultcode == 1) {

                this.successo = true;
                this.errore = null;

                this.url = null;
                this.mandatory = false;
                this.updated = true;
            }
            else {

                // successo is false on this path, so errore is always the resultinfo_format text;
                // for code 2 with description D it is filled with D, then 2.
                this.successo = false;
                this.errore =
                    this.successo ?
                        null : String.format(ApplicationChiamaTaxi.getContext().getString(R.string.resultinfo_format), resultInfoDescription, resultcode);

                this.url = null;
                this.mandatory = false;
                this.updated = false;
            }
        }
    }
}
