/*
 * Handles the install-verification error dialog; result code 2 restamps
 * InstallVerifier.lastCheckTime, postponing the next check by five minutes.
 */
package app.scan;

import com.telteno.ms.ui.AppDialog;

final class VerifyDialogListener implements AppDialog.IDialogListener {
    @Override
    public final void onResult(int i, String str) {
        if (i == 2) {
            InstallVerifier.lastCheckTime = System.currentTimeMillis();
        }
    }

    @Override
    public final void onItemSelected(int i, String str) {
    }
}
