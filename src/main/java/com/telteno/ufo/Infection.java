/*
 * Holds one scan detection and lets it be passed through a Parcel. The public constructor fills
 * only the location; the name, type and row id are set afterwards through the public fields. The
 * Parcel constructor and writeToParcel keep the same field order.
 */
package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One detection of the scan engine: where it was found (a file path, and the package name when
 * the file is an installed application), the detection name and its type (1 = malware,
 * 2 = potentially unwanted application), and the row id the scan store gave it.
 */
public class Infection implements Parcelable {
    /** Path of the scanned file. */
    public String path;

    /** Package name of the application, or null for a plain file. */
    public String packageName;

    /** True when the detection is an installed application rather than a plain file. */
    public boolean isApplication;

    /** Detection name, for example "Trojan:Android/Generic.0123456789!Online". */
    public String name;

    /** 1 for malware, 2 for a potentially unwanted application. */
    public int type;

    /** Row id in the scan store, -1 until it is stored. */
    public long id = -1L;

    /**
     * name stays null, type 0 and id -1 until they are assigned.
     */
    public Infection(String path, String packageName, boolean isApplication) {
        this.path = path;
        this.packageName = packageName;
        this.isApplication = isApplication;
    }

    /**
     * The order must match writeToParcel: path, package name, application flag, name, type, id.
     */
    protected Infection(Parcel in) {
        this.path = in.readString();
        this.packageName = in.readString();
        // The flag travels as an int, 1 for true and 0 for false; any nonzero value reads back as
        // true.
        this.isApplication = in.readInt() != 0;
        this.name = in.readString();
        this.type = in.readInt();
        this.id = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.path);
        out.writeString(this.packageName);
        out.writeInt(this.isApplication ? 1 : 0);
        out.writeString(this.name);
        out.writeInt(this.type);
        // A -1 id arrives unchanged, so a detection that is not yet stored stays marked that way
        // on the receiving side.
        out.writeLong(this.id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Infection> CREATOR = new Creator<Infection>() {
        @Override
        public Infection createFromParcel(Parcel in) {
            return new Infection(in);
        }

        @Override
        public Infection[] newArray(int size) {
            return new Infection[size];
        }
    };
}
