/*
 * Builds the report for an uncaught exception. It holds the same user, package, device and Android
 * data that a version check collects, plus a timestamp, stack trace text and log text supplied by
 * the caller. getRequest nests the package and device fields in an application info element, and
 * the timestamp, stack trace and log in an exception info element, with the Android version
 * between the two.
 */
package it.selbera.chiamataxiclient;

import android.content.pm.PackageInfo;
import android.os.Build;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeApplicationInfo;
import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeExceptionInfo;
import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeUncaughtExceptionRequest;
import it.selbera.chiamataxiclient.soap.XSDTypeCDATAString;
import it.selbera.chiamataxiclient.soap.XSDTypeDateTime;
import it.selbera.chiamataxiclient.soap.XSDTypeInteger;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

import java.io.Serializable;
import java.util.Date;

public class ControlCenterUncaughtExceptionRequest implements Serializable {

    private static final long serialVersionUID = 1660793764900582572L;

    public final String UserId;
    public final String Package;
    public final int VersionCode;
    public final String VersionName;
    public final String DeviceIdentifier;
    public final String SimSerialNumber;
    public final String AndroidVersion;
    public final Date Timestamp;
    public final String StackTrace;
    public final String Log;

    /**
     * Timestamp, StackTrace and Log come from the caller. Every other field is read from settings,
     * package info and the application at the moment the report is constructed.
     */
    public ControlCenterUncaughtExceptionRequest(Date Timestamp, String StackTrace, String Log) {

        SettingsChiamaTaxi settings = ApplicationChiamaTaxi.getSettings();
        PackageInfo packageInfo = ApplicationChiamaTaxi.getPackageInfo();

        this.UserId = settings.getUserId();
        this.Package = packageInfo.packageName;
        this.VersionCode = packageInfo.versionCode;
        this.VersionName = packageInfo.versionName;
        this.DeviceIdentifier = ApplicationChiamaTaxi.getDeviceIdentifier();
        this.SimSerialNumber = ApplicationChiamaTaxi.getSimSerialNumber();
        this.AndroidVersion = Build.VERSION.RELEASE;
        this.Timestamp = Timestamp;
        this.StackTrace = StackTrace;
        this.Log = Log;
    }

    public ControlCenterTypeUncaughtExceptionRequest getRequest() {

        // The stack trace and log use the CDATA string type rather than the plain string type used
        // for the other text fields.
        return new ControlCenterTypeUncaughtExceptionRequest(
                new XSDTypeString(UserId),
                new ControlCenterTypeApplicationInfo(
                        new XSDTypeString(Package),
                        new XSDTypeInteger(VersionCode),
                        new XSDTypeString(VersionName),
                        new XSDTypeString(DeviceIdentifier),
                        new XSDTypeString(SimSerialNumber)
                ),
                new XSDTypeString(AndroidVersion),
                new ControlCenterTypeExceptionInfo(
                        new XSDTypeDateTime(Timestamp),
                        new XSDTypeCDATAString(StackTrace),
                        new XSDTypeCDATAString(Log)
                )
        );
    }
}
