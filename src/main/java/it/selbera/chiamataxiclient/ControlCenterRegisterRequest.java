/*
 * Collects package, device and Android version data for registration, and builds a
 * get-last-version request in the same constructor. getRequest sends only the application info
 * element and the Android version. Unlike the other requests, it carries no user id. The nested
 * GetLastVersionRequest is not part of the SOAP request; it travels alongside in this serializable
 * object.
 */
package it.selbera.chiamataxiclient;

import android.content.pm.PackageInfo;
import android.os.Build;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeApplicationInfo;
import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeRegisterRequest;
import it.selbera.chiamataxiclient.soap.XSDTypeInteger;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

import java.io.Serializable;

public class ControlCenterRegisterRequest implements Serializable {

    private static final long serialVersionUID = -6138820188142839327L;

    public final String Package;
    public final int VersionCode;
    public final String VersionName;
    public final String DeviceIdentifier;
    public final String SimSerialNumber;
    public final String AndroidVersion;

    public final ControlCenterGetLastVersionRequest GetLastVersionRequest;

    public ControlCenterRegisterRequest() {

        PackageInfo packageInfo = ApplicationChiamaTaxi.getPackageInfo();

        this.Package = packageInfo.packageName;
        this.VersionCode = packageInfo.versionCode;
        this.VersionName = packageInfo.versionName;
        this.DeviceIdentifier = ApplicationChiamaTaxi.getDeviceIdentifier();
        this.SimSerialNumber = ApplicationChiamaTaxi.getSimSerialNumber();
        this.AndroidVersion = Build.VERSION.RELEASE;

        // Building this reads the user id from settings, so settings must be available even though
        // registration itself sends none.
        this.GetLastVersionRequest = new ControlCenterGetLastVersionRequest();
    }

    public ControlCenterTypeRegisterRequest getRequest() {

        return new ControlCenterTypeRegisterRequest(
                new ControlCenterTypeApplicationInfo(
                        new XSDTypeString(Package),
                        new XSDTypeInteger(VersionCode),
                        new XSDTypeString(VersionName),
                        new XSDTypeString(DeviceIdentifier),
                        new XSDTypeString(SimSerialNumber)
                ),
                new XSDTypeString(AndroidVersion)
        );
    }
}
