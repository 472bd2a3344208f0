// Stand-in (not Google's class): a conditional user property of Firebase measurement's service, under its obfuscated name.
package com.google.android.gms.measurement.internal;

/** A user property to set, or to clear when its value is null. */
public final class zzz {
    public String name;
    public String origin;
    /** The property's value holder. */
    public final Property ˏ = new Property();

    public static final class Property {
        public Object value;

        public Object ˏ() {
            return value;
        }
    }
}
