// Play services' parcel codec (basement's internal helper), written here under the name the first commit's GMS interfaces use.
package app.scan;

import android.os.Parcel;
import android.os.Parcelable;

/** Writes and reads a parcelable that may be null: a 0 or 1 marker, then the object. */
public final class ParcelHelper {
    private ParcelHelper() {
    }

    public static void write(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    public static <T extends Parcelable> T read(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
