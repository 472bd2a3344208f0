package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status (play-services-basement, which is not on Maven Central): the
 * status that a Play services result carries (app.scan.Result.getStatus). The app's code that
 * builds here only names the type.
 */
public final class Status {
}
