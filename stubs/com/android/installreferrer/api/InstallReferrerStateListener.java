// Stand-in (not the real library): the Play install-referrer client, which is not served here; see the class comment.
package com.android.installreferrer.api;

/**
 * Stand-in for the Play Install Referrer library's listener (com.android.installreferrer:installreferrer,
 * which is not on Maven Central): hears when the connection to the Play Store's referrer service is
 * set up, with one of the InstallReferrerClient.InstallReferrerResponse codes, and when it is lost.
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
