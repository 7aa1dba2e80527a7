/*
 * Maps specific exceptions to localized messages. Only a SOAP I/O exception whose cause is an
 * unknown host gets one; every other exception yields null, and callers then fall back to the
 * exception's own message.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.soap.SOAPIOException;
import it.selbera.chiamataxiplay.R;

import java.net.UnknownHostException;

public class ControlCenterUtilities {

    public static String getMappedErrorMessage(Exception exception) {

        /* Check for UnknownHostException error. */
        if (exception.getClass() == SOAPIOException.class && ((SOAPIOException)exception).getCause().getClass() == UnknownHostException.class)
        {
            return ApplicationChiamaTaxi.getContext().getString(R.string.exception_UnknownHostException);
        }
        /* Default case. */
        else {

            return null;
        }
    }
}
