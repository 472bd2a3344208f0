// Stand-in (not Google's class): the app request of Firebase measurement's service, under its obfuscated name, with the members the app's measurement tasks read.
package com.google.android.gms.measurement.internal;

/** The app a measurement request is for: its package name and its consent string. */
public final class zzn {
    /** Package name. */
    public String ˊ;
    /** Consent settings, as ConsentSettings.fromString reads them. */
    public String ʼॱ;
}
