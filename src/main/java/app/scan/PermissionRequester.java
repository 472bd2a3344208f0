/*
 * A single static guard in front of ActivityCompat.requestPermissions that drops requests with no
 * activity or no permissions.
 */
package app.scan;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks the user for runtime permissions on behalf of an activity. The answer arrives in the
 * activity's onRequestPermissionsResult; before API 23, where permissions are granted at install,
 * it arrives there at once with the install-time grants.
 */
public final class PermissionRequester {

    private PermissionRequester() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // An empty request would make the system answer with an empty result, which tells the
        // caller nothing, so it is not sent.
        if (activity == null || permissions == null || permissions.length == 0) {
            // A null activity or array also returns silently. In these cases the caller gets no
            // onRequestPermissionsResult at all and must not wait for one.
            return;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
