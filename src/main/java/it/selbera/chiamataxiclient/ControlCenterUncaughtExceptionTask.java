/*
 * Sends an uncaught exception report to the control center web service and wraps the outcome in a
 * response object. Each of the four SOAP exception types is caught and stored instead of
 * propagating. Any other exception type is not caught by run.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterWebService;
import it.selbera.chiamataxiclient.soap.SOAPFaultException;
import it.selbera.chiamataxiclient.soap.SOAPIOException;
import it.selbera.chiamataxiclient.soap.SOAPParseException;
import it.selbera.chiamataxiclient.soap.SOAPUnexpectedException;

public class ControlCenterUncaughtExceptionTask {

    protected ControlCenterUncaughtExceptionResponse run(ControlCenterUncaughtExceptionRequest dati) {

        Exception exception = null;

        try {

            ControlCenterWebService.UncaughtException(dati.getRequest());
        }
        catch (SOAPUnexpectedException e) {

            exception = e;
        }
        catch (SOAPParseException e) {

            exception = e;
        }
        catch (SOAPFaultException e) {

            exception = e;
        }
        catch (SOAPIOException e) {

            exception = e;
        }

        // exception is still null here when the service call completed without one of the caught
        // SOAP exceptions.
        return new ControlCenterUncaughtExceptionResponse(exception);
    }
}
