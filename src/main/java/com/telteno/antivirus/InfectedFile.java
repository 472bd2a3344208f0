/*
 * Parcelable record of one detected item that screens pass to each other. writeToParcel flattens
 * the seven fields in a fixed order, with booleans as 1 or 0. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.telteno.antivirus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the infection list as the screens show it: the file or application, the
 * detection name, whether it is infected (rather than suspicious) and its handling status
 * (2 = deleted, anything else = quarantined).
 */
public class InfectedFile implements Parcelable {
    /** True for an infection, false for a suspicious item. */
    public boolean infected;

    /** Handling status; 2 means the item was deleted. */
    public int status;

    /** True when the item is an installed application. */
    public boolean isApplication;

    /** Package name of the application, or null for a plain file. */
    public String packageName;

    /** Label of the application, or null for a plain file. */
    public String appName;

    /** Path of the file (for an application, its package file). */
    public String filePath;

    /** Detection name, for example "Trojan:Android/Generic". */
    public String infectionName;

    /**
     * Empty instance for the scanner code to fill in field by field.
     */
    public InfectedFile() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding or moving a field means changing
     * both, or every later field is read as the wrong value.
     */
    protected InfectedFile(Parcel in) {
        // Any non-zero int counts as true, which matches the 1 or 0 written below.
        this.infected = in.readInt() != 0;
        this.status = in.readInt();
        this.isApplication = in.readInt() != 0;
        this.packageName = in.readString();
        this.appName = in.readString();
        this.filePath = in.readString();
        this.infectionName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.infected ? 1 : 0);
        out.writeInt(this.status);
        out.writeInt(this.isApplication ? 1 : 0);
        out.writeString(this.packageName);
        out.writeString(this.appName);
        out.writeString(this.filePath);
        out.writeString(this.infectionName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable: the system finds this static field by name to rebuild single
     * instances and arrays.
     */
    public static final Creator<InfectedFile> CREATOR = new Creator<InfectedFile>() {
        @Override
        public InfectedFile createFromParcel(Parcel in) {
            return new InfectedFile(in);
        }

        @Override
        public InfectedFile[] newArray(int size) {
            return new InfectedFile[size];
        }
    };
}
