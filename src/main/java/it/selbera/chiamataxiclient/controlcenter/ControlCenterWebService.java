/*
 * Sends each control-center operation as a SOAP call through SOAPService, with one static method
 * per operation. Every method reads the current settings at call time and builds a service from
 * the action URI, the request element name and class, the request object and, where a reply is
 * expected, the response element name and class. It then invokes that service against the
 * configured URL with the stored username, password and the shared timeout. Methods returning void
 * pass null for the response pair and drop the result, and any of the four declared SOAP
 * exceptions propagates to the caller.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.ApplicationChiamaTaxi;
import it.selbera.chiamataxiclient.SettingsChiamaTaxi;
import it.selbera.chiamataxiclient.soap.SOAPFaultException;
import it.selbera.chiamataxiclient.soap.SOAPIOException;
import it.selbera.chiamataxiclient.soap.SOAPParseException;
import it.selbera.chiamataxiclient.soap.SOAPService;
import it.selbera.chiamataxiclient.soap.SOAPUnexpectedException;

public class ControlCenterWebService {

    /**
     * The action URI and both element names carry the same 1_1_0 suffix and must stay in step; the
     * other operations use unversioned names.
     */
    public static ControlCenterTypeRegisterResponse
    Register(
            ControlCenterTypeRegisterRequest _request
            ) throws SOAPUnexpectedException, SOAPParseException, SOAPFaultException, SOAPIOException {
        // Settings are fetched on every call rather than kept in a field, so a changed
        // control-center URL or changed credentials apply from the next request.
        SettingsChiamaTaxi _settings = ApplicationChiamaTaxi.getSettings();
        SOAPService<ControlCenterTypeRegisterResponse, ControlCenterTypeRegisterRequest> _service =
                new SOAPService<>(
                        "http://controlcenter.chiamataxiclient.it/Register_1_1_0",
                        "Register_1_1_0Request",
                        ControlCenterTypeRegisterRequest.class,
                        _request,
                        "Register_1_1_0Response",
                        ControlCenterTypeRegisterResponse.class
                );
        // The final true is the logging switch that FullAddressDatabase and UncaughtException turn
        // off; the result is cast to the response class passed to the constructor.
        return (ControlCenterTypeRegisterResponse) _service.invoke(_settings.getControlCenterUrl(), _settings.getControlCenterUsername(), _settings.getControlCenterPassword(), ApplicationChiamaTaxi.CONTROL_CENTER_TIMEOUT, true);
    }

    /**
     * Same shape as Register, with unversioned names; the caller receives the parsed
     * GetLastVersionResponse object.
     */
    public static ControlCenterTypeGetLastVersionResponse
    GetLastVersion(
            ControlCenterTypeGetLastVersionRequest _request
            ) throws SOAPUnexpectedException, SOAPParseException, SOAPFaultException, SOAPIOException {
        SettingsChiamaTaxi _settings = ApplicationChiamaTaxi.getSettings();
        SOAPService<ControlCenterTypeGetLastVersionResponse, ControlCenterTypeGetLastVersionRequest> _service =
                new SOAPService<>(
                        "http://controlcenter.chiamataxiclient.it/GetLastVersion",
                        "GetLastVersionRequest",
                        ControlCenterTypeGetLastVersionRequest.class,
                        _request,
                        "GetLastVersionResponse",
                        ControlCenterTypeGetLastVersionResponse.class
                );
        return (ControlCenterTypeGetLastVersionResponse) _service.invoke(_settings.getControlCenterUrl(), _settings.getControlCenterUsername(), _settings.getControlCenterPassword(), ApplicationChiamaTaxi.CONTROL_CENTER_TIMEOUT, true);
    }

    public static void
    TraceCall(
            ControlCenterTypeTraceCallRequest _request
            ) throws SOAPUnexpectedException, SOAPParseException, SOAPFaultException, SOAPIOException {
        SettingsChiamaTaxi _settings = ApplicationChiamaTaxi.getSettings();
        // With a null response name and class, the response type is Void; since invoke's return
        // value is ignored, success shows only as the absence of an exception.
        SOAPService<Void, ControlCenterTypeTraceCallRequest> _service =
                new SOAPService<>(
                        "http://controlcenter.chiamataxiclient.it/TraceCall",
                        "TraceCallRequest",
                        ControlCenterTypeTraceCallRequest.class,
                        _request,
                        null,
                        null
                );
        _service.invoke(_settings.getControlCenterUrl(), _settings.getControlCenterUsername(), _settings.getControlCenterPassword(), ApplicationChiamaTaxi.CONTROL_CENTER_TIMEOUT, true);
    }

    /**
     * Same no-reply shape as TraceCall, sending the request that holds the address as a plain
     * string.
     */
    public static void
    UnknownAddress(
            ControlCenterTypeUnknownAddressRequest _request
            ) throws SOAPUnexpectedException, SOAPParseException, SOAPFaultException, SOAPIOException {
        SettingsChiamaTaxi _settings = ApplicationChiamaTaxi.getSettings();
        SOAPService<Void, ControlCenterTypeUnknownAddressRequest> _service =
                new SOAPService<>(
                        "http://controlcenter.chiamataxiclient.it/UnknownAddress",
                        "UnknownAddressRequest",
                        ControlCenterTypeUnknownAddressRequest.class,
                        _request,
                        null,
                        null
                );
        _service.invoke(_settings.getControlCenterUrl(), _settings.getControlCenterUsername(), _settings.getControlCenterPassword(), ApplicationChiamaTaxi.CONTROL_CENTER_TIMEOUT, true);
    }

    /**
     * Only this method and UncaughtException pass false as the last invoke argument; every other
     * operation passes true.
     */
    public static ControlCenterTypeFullAddressDatabaseResponse
    FullAddressDatabase(
            ControlCenterTypeFullAddressDatabaseRequest _request
            ) throws SOAPUnexpectedException, SOAPParseException, SOAPFaultException, SOAPIOException {
        SettingsChiamaTaxi _settings = ApplicationChiamaTaxi.getSettings();
        SOAPService<ControlCenterTypeFullAddressDatabaseResponse, ControlCenterTypeFullAddressDatabaseRequest> _service =
                new SOAPService<>(
                        "http://controlcenter.chiamataxiclient.it/FullAddressDatabase",
                        "FullAddressDatabaseRequest",
                        ControlCenterTypeFullAddressDatabaseRequest.class,
                        _request,
                        "FullAddressDatabaseResponse",
                        ControlCenterTypeFullAddressDatabaseResponse.class
                );
        // The SOAP exchange is not logged.
        return (ControlCenterTypeFullAddressDatabaseResponse) _service.invoke(_settings.getControlCenterUrl(), _settings.getControlCenterUsername(), _settings.getControlCenterPassword(), ApplicationChiamaTaxi.CONTROL_CENTER_TIMEOUT, false);
    }

    /**
     * Built like FullAddressDatabase with its own action and element names, but it keeps the last
     * invoke argument true.
     */
    public static ControlCenterTypeAddressDatabaseUpdatesResponse
    AddressDatabaseUpdates(
            ControlCenterTypeAddressDatabaseUpdatesRequest _request
            ) throws SOAPUnexpectedException, SOAPParseException, SOAPFaultException, SOAPIOException {
        SettingsChiamaTaxi _settings = ApplicationChiamaTaxi.getSettings();
        SOAPService<ControlCenterTypeAddressDatabaseUpdatesResponse, ControlCenterTypeAddressDatabaseUpdatesRequest> _service =
                new SOAPService<>(
                        "http://controlcenter.chiamataxiclient.it/AddressDatabaseUpdates",
                        "AddressDatabaseUpdatesRequest",
                        ControlCenterTypeAddressDatabaseUpdatesRequest.class,
                        _request,
                        "AddressDatabaseUpdatesResponse",
                        ControlCenterTypeAddressDatabaseUpdatesResponse.class
                );
        return (ControlCenterTypeAddressDatabaseUpdatesResponse) _service.invoke(_settings.getControlCenterUrl(), _settings.getControlCenterUsername(), _settings.getControlCenterPassword(), ApplicationChiamaTaxi.CONTROL_CENTER_TIMEOUT, true);
    }

    /**
     * Declares the same four exceptions as the other calls, so a failure while reporting an
     * exception reaches the caller, who must handle it.
     */
    public static void
    UncaughtException(
            ControlCenterTypeUncaughtExceptionRequest _request
            ) throws SOAPUnexpectedException, SOAPParseException, SOAPFaultException, SOAPIOException {
        SettingsChiamaTaxi _settings = ApplicationChiamaTaxi.getSettings();
        SOAPService<Void, ControlCenterTypeUncaughtExceptionRequest> _service =
                new SOAPService<>(
                        "http://controlcenter.chiamataxiclient.it/UncaughtException",
                        "UncaughtExceptionRequest",
                        ControlCenterTypeUncaughtExceptionRequest.class,
                        _request,
                        null,
                        null
                );
        // The SOAP exchange is not logged.
        _service.invoke(_settings.getControlCenterUrl(), _settings.getControlCenterUsername(), _settings.getControlCenterPassword(), ApplicationChiamaTaxi.CONTROL_CENTER_TIMEOUT, false);
    }


}
