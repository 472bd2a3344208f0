/*
 * Secure-browsing enforcement toast whose text is a format string filled with two arguments: the
 * digital parenting title when the stored HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING flag is true,
 * otherwise the account-sharing guard setup label, and then the secure browsing title. The flag is
 * read once, at construction.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

public class FsmsToastSecureBrowserEnforcement extends FsmsToastDefault
{
    public FsmsToastSecureBrowserEnforcement(Context context)
    {
        super(FsmsToastType.TOAST_BROWSER_ENFORCEMENT, context.getString(R.string.fsmsd_secure_browsing_os_browser_before_notification_notification_text,
                ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                    ? context.getString(R.string.fsmsd_mshield_uifw_title_digi_parenting)
                    : context.getString(R.string.fsmsd_mshield_setup_license_acc_sharing_guard),
            context.getString(R.string.fsmsd_secure_browsing_title)));
    }
}
