/*
 * Builds a compliance verdict once, in the constructor, from three checks. The first looks for an
 * installed app from SUPERUSER_PACKAGES with a launch screen, the second for an su file at one of
 * SU_PATHS, and the third for test-keys in the build tags. The device counts as compliant only
 * when all three find nothing, and the first launchable superuser app is kept as componentName.
 * Every field is final, so a result never changes once made, and Parcel support carries the three
 * fields unchanged to another screen.
 */
package com.telteno.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Checks whether the device is compliant for parental control, that is neither rooted nor running
 * a modified system. When a root-management (superuser) app is installed, {@link #componentName}
 * names its launcher screen, where the user can give up root; otherwise the user is sent to the
 * system settings. Parcelable, so a result can be passed to the screen that explains it.
 */
public class DeviceComplianceChecker implements Parcelable {
    /** Root-management apps whose presence means the device is rooted. */
    private static final String[] SUPERUSER_PACKAGES = {
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su",
            "com.thirdparty.superuser",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "me.phh.superuser",
    };

    /** Places where an su binary is found on rooted devices. */
    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su",
    };

    /** True when the device is neither rooted nor running a modified system. */
    public final boolean compliant;

    /** True when the check could not be made (no context or no package manager). */
    public final boolean invalid;

    /** Launcher screen of the root-management app found, or null. */
    public final ComponentName componentName;

    /**
     * All checking happens here, on the calling thread.
     */
    public DeviceComplianceChecker(Context context) {
        PackageManager packageManager = context == null ? null : context.getPackageManager();
        // A null context or package manager yields invalid=true with compliant=false, so callers
        // must test invalid before taking compliant as a verdict.
        if (packageManager == null) {
            this.invalid = true;
            this.compliant = false;
            this.componentName = null;
            return;
        }
        ComponentName superuserApp = findSuperuserApp(packageManager);
        // The app search above always runs; here, a found su file means the build tags are not
        // read.
        boolean modifiedSystem = hasSuBinary() || isTestKeysBuild();
        this.invalid = false;
        this.componentName = superuserApp;
        // Example: no superuser app and no su file, but tags "release-keys,test-keys", gives
        // compliant=false with componentName null.
        this.compliant = superuserApp == null && !modifiedSystem;
    }

    /**
     * Reads in the order writeToParcel writes: compliant, invalid, then the component.
     */
    protected DeviceComplianceChecker(Parcel in) {
        this.compliant = in.readInt() != 0;
        this.invalid = in.readInt() != 0;
        this.componentName = ComponentName.readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.compliant ? 1 : 0);
        out.writeInt(this.invalid ? 1 : 0);
        // This static form writes a null marker when there is no component, and readFromParcel
        // turns that marker back into null.
        ComponentName.writeToParcel(this.componentName, out);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceComplianceChecker> CREATOR = new Creator<DeviceComplianceChecker>() {
        @Override
        public DeviceComplianceChecker createFromParcel(Parcel in) {
            return new DeviceComplianceChecker(in);
        }

        @Override
        public DeviceComplianceChecker[] newArray(int size) {
            return new DeviceComplianceChecker[size];
        }
    };

    /**
     * Packages are tried in array order; the first with a launch intent that names a component
     * wins, and an app installed without a launcher screen is skipped.
     */
    private static ComponentName findSuperuserApp(PackageManager packageManager) {
        for (String packageName : SUPERUSER_PACKAGES) {
            Intent launch = packageManager.getLaunchIntentForPackage(packageName);
            if (launch != null && launch.getComponent() != null) {
                return launch.getComponent();
            }
        }
        return null;
    }

    private static boolean hasSuBinary() {
        // A single existing path is enough to return true.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null Build.TAGS counts as not test-keys.
     */
    private static boolean isTestKeysBuild() {
        // Release builds are signed with release keys; test keys mean a custom system image.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }
}
