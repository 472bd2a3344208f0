/*
 * Wraps the engine's version in an object that cannot change once built and can be written to and
 * rebuilt from a Parcel. The version is the only field, so the read and the write have just one
 * step each.
 */
package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the scan engine tells about itself: its version.
 */
public class ScannerModuleInfo implements Parcelable {
    /** The engine's version, for example "1.5.263901". */
    public final String version;

    public ScannerModuleInfo(String version) {
        this.version = version;
    }

    protected ScannerModuleInfo(Parcel in) {
        // Mirrors writeToParcel's single writeString; a null version that was written reads back
        // as null.
        this.version = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScannerModuleInfo> CREATOR = new Creator<ScannerModuleInfo>() {
        @Override
        public ScannerModuleInfo createFromParcel(Parcel in) {
            return new ScannerModuleInfo(in);
        }

        @Override
        public ScannerModuleInfo[] newArray(int size) {
            return new ScannerModuleInfo[size];
        }
    };
}
