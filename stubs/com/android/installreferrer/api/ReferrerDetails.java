// Stand-in (not the real library): the Play install-referrer client, which is not served here; see the class comment.
package com.android.installreferrer.api;

import android.os.Bundle;

/**
 * Stand-in for the Play Install Referrer library's ReferrerDetails (com.android.installreferrer:installreferrer,
 * which is not on Maven Central): the answer of the Play Store's referrer service.
 */
public class ReferrerDetails {
    private static final String KEY_INSTALL_REFERRER = "install_referrer";

    private final Bundle originalBundle;

    public ReferrerDetails(Bundle bundle) {
        this.originalBundle = bundle;
    }

    /** The referrer URL query of the install, for example "utm_source=google-play&utm_medium=organic". */
    public String getInstallReferrer() {
        return originalBundle.getString(KEY_INSTALL_REFERRER);
    }
}
