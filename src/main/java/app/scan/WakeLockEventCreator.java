/*
 * Rebuilds a WakeLockEvent from a Parcel in SafeParcel form and creates WakeLockEvent arrays for
 * Parcelable.Creator. createFromParcel reads field headers until the parcel position reaches the
 * end bound from the first reader call. It stores each known field id in a local, then passes the
 * locals to the WakeLockEvent constructor.
 */
package app.scan;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.stats.WakeLockEvent;

import java.util.ArrayList;

public final class WakeLockEventCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new WakeLockEvent[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.ˎ(parcel);
        // Fields absent from the parcel keep these defaults of 0, 0.0, null or false.
        int i = 0;
        long j = 0;
        int i2 = 0;
        String str = null;
        int i3 = 0;
        ArrayList arrayList = null;
        String str2 = null;
        long j2 = 0;
        int i4 = 0;
        String str3 = null;
        String str4 = null;
        float f = 0.0f;
        long j3 = 0;
        String str5 = null;
        boolean z = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.ˏ(parcel);
            // Ids 3, 7 and 9, and any id not listed, go to the default branch.
            switch (SafeParcelReader.ˊ(header)) {
                case 1:
                    i = SafeParcelReader.ॱ(parcel, header);
                    break;
                case 2:
                    j = SafeParcelReader.ˎ(parcel, header);
                    break;
                case 4:
                    str = SafeParcelReader.ᐝ(parcel, header);
                    break;
                case 5:
                    i3 = SafeParcelReader.ॱ(parcel, header);
                    break;
                case 6:
                    arrayList = SafeParcelReader.ˏॱ(parcel, header);
                    break;
                case 8:
                    j2 = SafeParcelReader.ˎ(parcel, header);
                    break;
                case 10:
                    str3 = SafeParcelReader.ᐝ(parcel, header);
                    break;
                case 11:
                    i2 = SafeParcelReader.ॱ(parcel, header);
                    break;
                case 12:
                    str2 = SafeParcelReader.ᐝ(parcel, header);
                    break;
                case 13:
                    str4 = SafeParcelReader.ᐝ(parcel, header);
                    break;
                case 14:
                    i4 = SafeParcelReader.ॱ(parcel, header);
                    break;
                case 15:
                    f = SafeParcelReader.ʻ(parcel, header);
                    break;
                case 16:
                    j3 = SafeParcelReader.ˎ(parcel, header);
                    break;
                case 17:
                    str5 = SafeParcelReader.ᐝ(parcel, header);
                    break;
                case 18:
                    z = SafeParcelReader.ˋ(parcel, header);
                    break;
                default:
                    SafeParcelReader.ˏ(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ᐝॱ(parcel, end);
        // The argument order is not the id order: id 11 is passed third, id 12 seventh and id 10
        // tenth, so a new field must be placed by constructor position.
        return new WakeLockEvent(i, j, i2, str, i3, arrayList, str2, j2, i4, str3, str4, f, j3, str5, z);
    }
}
