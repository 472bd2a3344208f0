// Stand-in (not the real library): the Play services members that the app's code calls; see the class comment.
package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status: the
 * status that a Play services result carries (app.scan.Result.getStatus). The app's code that
 * builds here only names the type.
 */
public final class Status {
}
