/*
 * Holds a snapshot of one task (its intent, base and top activity components, running activity
 * count, id, a behavior code and several boolean flags) and carries it between processes as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the same fields in the
 * same order and with the same types, because the parcel stores no field names. CREATOR hands that
 * constructor to the Android unparceling code. toString prints every field except the intent.
 */
package com.telteno.activitymonitor;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The information about a task.
 */
public class TaskInfo implements Parcelable {
    /**
     * Written as a nested parcelable, so a null intent survives the round trip as null.
     */
    public Intent intent;

    public ComponentName baseActivity;
    public ComponentName topActivity;

    /** The number of running activities in the task. */
    private int runningActivityCount;

    /** The id of the task. */
    private int id;

    /**
     * Plain integer code with no meaning given here; it defaults to 0 and is parceled as an int.
     */
    public int behavior;

    public boolean isInMultiWindowMode;

    /**
     * This flag and the exploiter flags that follow default to false and travel through the parcel
     * as the ints 1 or 0.
     */
    public boolean usedHomeButton;

    public boolean huaweiUltraBatteryExploiter;

    public boolean guestModeExploiter;

    public boolean timeZoneExploiter;

    public boolean screenPinExploiter;

    /**
     * The default constructor.
     */
    public TaskInfo() {
        intent = null;
        baseActivity = null;
        topActivity = null;
        runningActivityCount = 0;
        // -1 marks an id that has not been assigned yet, because a fresh instance stands for no
        // real task.
        id = -1;
        behavior = 0;
        isInMultiWindowMode = false;
        usedHomeButton = false;
        huaweiUltraBatteryExploiter = false;
        guestModeExploiter = false;
        timeZoneExploiter = false;
        screenPinExploiter = false;
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor field for field; a new field has to be
        // added at the same position in both. A flags value of 0 passes no write options to the
        // nested parcelables.
        dest.writeParcelable(intent, 0);
        dest.writeParcelable(baseActivity, 0);
        dest.writeParcelable(topActivity, 0);
        dest.writeInt(runningActivityCount);
        dest.writeInt(id);
        dest.writeInt(behavior);
        // Booleans are stored as 1 or 0 so that the readInt() != 0 checks on the reading side
        // restore them exactly.
        dest.writeInt(isInMultiWindowMode ? 1 : 0);
        dest.writeInt(usedHomeButton ? 1 : 0);
        dest.writeInt(huaweiUltraBatteryExploiter ? 1 : 0);
        dest.writeInt(guestModeExploiter ? 1 : 0);
        dest.writeInt(timeZoneExploiter ? 1 : 0);
        dest.writeInt(screenPinExploiter ? 1 : 0);
    }

    private TaskInfo(Parcel source) {
        // A null class loader makes readParcelable fall back to the framework loader, which is
        // enough for Intent and ComponentName.
        intent = source.readParcelable(null);
        baseActivity = source.readParcelable(null);
        topActivity = source.readParcelable(null);
        runningActivityCount = source.readInt();
        id = source.readInt();
        behavior = source.readInt();
        isInMultiWindowMode = source.readInt() != 0;
        usedHomeButton = source.readInt() != 0;
        huaweiUltraBatteryExploiter = source.readInt() != 0;
        guestModeExploiter = source.readInt() != 0;
        timeZoneExploiter = source.readInt() != 0;
        screenPinExploiter = source.readInt() != 0;
    }

    /**
     * The Parcelable contract requires a public static field named exactly CREATOR; without it the
     * type cannot be unparceled.
     */
    public static final Parcelable.Creator<TaskInfo> CREATOR =
            new Parcelable.Creator<TaskInfo>() {
                @Override
                public TaskInfo createFromParcel(Parcel source) {
                    return new TaskInfo(source);
                }

                @Override
                public TaskInfo[] newArray(int size) {
                    return new TaskInfo[size];
                }
            };

    @Override
    public String toString() {
        // Null components print as the text "null" instead of throwing. The labels for the four
        // exploiter flags carry an "mIs" prefix that differs from the field names.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("TaskInfo [top: ");
        stringBuilder
                .append((topActivity == null) ? "null" : topActivity.toString());
        stringBuilder.append(" base: ");
        stringBuilder
                .append((baseActivity == null) ? "null" : baseActivity.toString());
        stringBuilder.append(" id: ");
        stringBuilder.append(id);
        stringBuilder.append(" behavior: ");
        stringBuilder.append(behavior);
        stringBuilder.append(" runningAct: ");
        stringBuilder.append(runningActivityCount);
        stringBuilder.append(" isInMultiWindowMode: ");
        stringBuilder.append(isInMultiWindowMode);
        stringBuilder.append(" usedHomeButton: ");
        stringBuilder.append(usedHomeButton);
        stringBuilder.append(" mIsHuaweiUltraBatteryExploiter: ");
        stringBuilder.append(huaweiUltraBatteryExploiter);
        stringBuilder.append(" mIsGuestModeExploiter: ");
        stringBuilder.append(guestModeExploiter);
        stringBuilder.append(" mIsTimeZoneExploiter: ");
        stringBuilder.append(timeZoneExploiter);
        stringBuilder.append(" mIsScreenPinExploiter: ");
        stringBuilder.append(screenPinExploiter);
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
