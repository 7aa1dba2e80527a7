/*
 * Collects identity data for a version check: the user id from settings, package name, version
 * code and version name from the package info, device identifier and SIM serial from the
 * application, and the Android release string. Every value is read once, in the constructor.
 * getRequest nests the package and device fields into an application info element placed between
 * the user id and the Android version.
 */
package it.selbera.chiamataxiclient;

import android.content.pm.PackageInfo;
import android.os.Build;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeApplicationInfo;
import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeGetLastVersionRequest;
import it.selbera.chiamataxiclient.soap.XSDTypeInteger;
import it.selbera.chiamataxiclient.soap.XSDTypeString;

import java.io.Serializable;

public class ControlCenterGetLastVersionRequest implements Serializable {

    private static final long serialVersionUID = 2524128478421435941L;

    public final String UserId;
    public final String Package;
    public final int VersionCode;
    public final String VersionName;
    public final String DeviceIdentifier;
    public final String SimSerialNumber;
    public final String AndroidVersion;

    /**
     * Settings and package info must both be available here, because the constructor reads their
     * fields directly.
     */
    public ControlCenterGetLastVersionRequest() {

        SettingsChiamaTaxi settings = ApplicationChiamaTaxi.getSettings();
        PackageInfo packageInfo = ApplicationChiamaTaxi.getPackageInfo();

        this.UserId = settings.getUserId();
        this.Package = packageInfo.packageName;
        this.VersionCode = packageInfo.versionCode;
        this.VersionName = packageInfo.versionName;
        this.DeviceIdentifier = ApplicationChiamaTaxi.getDeviceIdentifier();
        this.SimSerialNumber = ApplicationChiamaTaxi.getSimSerialNumber();
        // This is the user-visible release string, not the numeric API level.
        this.AndroidVersion = Build.VERSION.RELEASE;
    }

    public ControlCenterTypeGetLastVersionRequest getRequest() {

        return new ControlCenterTypeGetLastVersionRequest(
                new XSDTypeString(UserId),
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
