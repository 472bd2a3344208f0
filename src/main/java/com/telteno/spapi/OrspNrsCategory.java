/*
 * Carries one name and score pair inside an OrspNrsTuple through a Parcel; writeToParcel and the
 * Parcel constructor must keep the same order, name first and then value.
 */
package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One web category of a URL-reputation (NRS) reply: the category name and its score.
 */
public class OrspNrsCategory implements Parcelable {
    public String name;
    public int value;

    public OrspNrsCategory() {
    }

    protected OrspNrsCategory(Parcel in) {
        this.name = in.readString();
        this.value = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.name);
        out.writeInt(this.value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * OrspNrsTuple's createTypedArray uses this CREATOR to rebuild each category.
     */
    public static final Creator<OrspNrsCategory> CREATOR = new Creator<OrspNrsCategory>() {
        @Override
        public OrspNrsCategory createFromParcel(Parcel in) {
            return new OrspNrsCategory(in);
        }

        @Override
        public OrspNrsCategory[] newArray(int size) {
            return new OrspNrsCategory[size];
        }
    };
}
