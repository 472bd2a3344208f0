// Stand-in (not the real library): the Play services members that the app's code calls; see the class comment.
package com.google.android.gms.common.internal.safeparcel;

/**
 * Stand-in for the class of this name in the app's Play services code (play-services-basement,
 * which is not on Maven Central). In the shipped app the class also carries the configuration of
 * the analytics client, under shortened field names: ˎ the product, ˏ the tenant, ˋ the language, ॱ the package and ˊ the version.
 * Only that part is used by the app's code that builds here (AppState, DataPipelineTracker).
 */
public class SafeParcelReader {
    /** The product the analytics events are reported for, e.g. "safe". */
    public String ˎ;
    /** The tenant (operator) id of the analytics service. */
    public String ˏ;
    /** The user's language, e.g. "en". */
    public String ˋ;
    /** The app's package name (UpstreamApi's configuration). */
    public String ॱ;
    /** The app's version (UpstreamApi's configuration). */
    public String ˊ;

    public SafeParcelReader() {
    }

    public SafeParcelReader(String product, String tenant, String language) {
        this.ˎ = product;
        this.ˏ = tenant;
        this.ˋ = language;
    }
}
