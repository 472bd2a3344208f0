/*
 * A Parcelable value of three fields. writeToParcel and the private Parcel constructor must use
 * the same order, an int and then two strings, or each field would be read from the wrong place.
 */
package app.scan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A log record handed to the scan engine (ScannerService.postLogEntry): priority (android.util.Log
 * levels), tag and message.
 */
public final class LogEntry implements Parcelable {
    public final int priority;
    public final String tag;
    public final String message;

    public LogEntry(int priority, String tag, String message) {
        this.priority = priority;
        this.tag = tag;
        this.message = message;
    }

    private LogEntry(Parcel in) {
        this.priority = in.readInt();
        this.tag = in.readString();
        this.message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(priority);
        out.writeString(tag);
        out.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the static field that Android looks up by name to rebuild the object from a
     * parcel.
     */
    public static final Creator<LogEntry> CREATOR = new Creator<LogEntry>() {
        @Override
        public LogEntry createFromParcel(Parcel in) {
            return new LogEntry(in);
        }

        @Override
        public LogEntry[] newArray(int size) {
            return new LogEntry[size];
        }
    };
}
