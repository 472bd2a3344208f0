/*
 * Full-screen activity that shows a Wi-Fi warning dialog and closes on its result. The positive or
 * neutral button opens an external app by package name, and the choice is tracked as an event.
 */
package com.telteno.ms.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.telteno.common.PackageUtility;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.UnknownWifiDialog;

public class UnknownWifiActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener
{
    @Override
    public final String getTrackingViewName() {
    	return "unknown_wifi_activity";
    }

    @Override
    protected final String createDialog(String title) {
        return null;
    }

	@Override
    public void onPostResume()
    {
        super.onPostResume();

    	// The lookup by tag keeps a second dialog from being added on each resume, for example
    	// when a restored dialog already exists.
    	final Fragment fragment = getSupportFragmentManager().findFragmentByTag("wifi.dialog");
        if (fragment == null)
        {
        	UnknownWifiDialog dialog = new UnknownWifiDialog();
        	dialog.setShowsDialog(true);
	        dialog.show2(getSupportFragmentManager(), "wifi.dialog");
        }
    }

	@Override
	public final void onDialogResult(final String caller, final int which, final Bundle data)
	{
		final Object[] logArgs = {caller, which};
		if (caller.equals("wifi.dialog"))
		{
			final String trackingValue;
			if (which == DialogInterface.BUTTON_POSITIVE || which ==  DialogInterface.BUTTON_NEUTRAL)
			{
				PackageUtility.openExternalApp(this, "com.telteno.freedome.vpn.security.privacy.android",
						TextUtils.isEmpty("") ? null : "", TextUtils.isEmpty("") ? null : "",
						TextUtils.isEmpty("") ? null : "", TextUtils.isEmpty("") ? null : "",
						TextUtils.isEmpty("") ? null : "");

				trackingValue = "wifiwarning.action.positive";			
			}
			else
			{
				trackingValue = "wifiwarning.action.negative";
			}
			// Only results from the Wi-Fi dialog are tracked.
			TrackingHelper.getInstance().trackEvent(38, trackingValue);
		}

		// The activity finishes for any caller and any button.
		finish();
	}
}
