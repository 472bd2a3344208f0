// Stand-in (not Google's class): an analytics event of Firebase measurement's service, under its obfuscated name.
package com.google.android.gms.measurement.internal;

/** A logged event: its name and origin. */
public final class zzaq {
    public String name;
    public String origin;
}
