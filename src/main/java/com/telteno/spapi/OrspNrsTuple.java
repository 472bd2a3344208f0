/*
 * Writes one domain verdict to a Parcel field by field and reads it back, nesting its categories
 * as a typed OrspNrsCategory array.
 */
package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The verdict on one domain as sent to an NRS response receiver: flags (1 = parsed reply,
 * 16 = fallback without a parsed reply), the categories of the reply, the action (0 none,
 * 1 SHOW, 2 BLOCK, 3 STOP) and the domain.
 */
public class OrspNrsTuple implements Parcelable {
    public int flags;
    public OrspNrsCategory[] cats;
    public int action;
    public String domain;

    public OrspNrsTuple() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: flags, categories, action, domain. Changing
     * one side alone misaligns every later field.
     */
    protected OrspNrsTuple(Parcel in) {
        this.flags = in.readInt();
        // A null array written by writeTypedArray reads back as null, so cats may be null after a
        // round trip just as before.
        this.cats = in.createTypedArray(OrspNrsCategory.CREATOR);
        this.action = in.readInt();
        this.domain = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.flags);
        // The outer parcel flags are passed on to each category's writeToParcel.
        out.writeTypedArray(this.cats, flags);
        out.writeInt(this.action);
        out.writeString(this.domain);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrspNrsTuple> CREATOR = new Creator<OrspNrsTuple>() {
        @Override
        public OrspNrsTuple createFromParcel(Parcel in) {
            return new OrspNrsTuple(in);
        }

        @Override
        public OrspNrsTuple[] newArray(int size) {
            return new OrspNrsTuple[size];
        }
    };
}
