/*
 * Base activity that reports its own resume and pause to TrackingHelper. It listens for
 * DeviceLimitState service-state changes only while resumed and sends the user back to startup on
 * any such change. After creation it swaps in a custom action-bar title when the theme calls for
 * it, and runs an installation check. Subclasses supply the view name used by the resume event.
 */
package com.telteno.ms.tracking;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.UiHelper;

import app.scan.InstallVerifier;
import app.scan.DeviceLimitState;
import app.scan.ServiceStateInfo;

public abstract class TrackableActivity extends FragmentActivity implements DeviceLimitState.ServiceStateListener {

    /**
     * The tracker appends this name to msclient:view: on resume; returning null skips the view
     * event.
     */
    protected abstract String getTrackingViewName();

    @Override
    public void onResume() {

        super.onResume();
        // The listener is added on resume and removed on pause, so onStateChanged can only
        // redirect an activity in the foreground.
        DeviceLimitState.getInstance().addListener(this);
        TrackingHelper.getInstance().trackEvent(0, this);
    }

    @Override
    public void onPause(){
        TrackingHelper.getInstance().trackEvent(1, this);

        DeviceLimitState.getInstance().removeListener(this);

        Context ctx = MobileSecurityApplication.getContext();

        // no-op for API < 28
        if (Build.VERSION.SDK_INT >= 28) {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

            // On API 28 and later, when the app is background-restricted, pausing closes this
            // activity and removes its task.
            if (ResultReceiver.ReceiverUtils.Companion.isBackgroundRestricted(activityManager)) {
                finishAndRemoveTask();
            }
        }

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        boolean hasActionBarStyle = getTheme().resolveAttribute(android.R.attr.actionBarStyle, value, true);
        TypedValue customFont = new TypedValue();
        boolean resolvedCustomFontBoolean = getTheme().resolveAttribute(R.attr.resolvedCustomFont, customFont, true);

        // Applies only when the theme's actionBarStyle is a reference to the custom titlebar
        // style; the custom font flag counts only if it resolves to a boolean that is true.
        if (hasActionBarStyle && value.type == TypedValue.TYPE_REFERENCE && value.data == R.style.already_renamed_Theme_Customtitlebar) {
            boolean customFontExistsAndShouldBeUsed = resolvedCustomFontBoolean && customFont.type == TypedValue.TYPE_INT_BOOLEAN && customFont.data != 0;
            ActionBar ab = getActionBar();
            if (ab != null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the ActionBar.LayoutParams below decide its size
                // and its left, vertically centred position.
                View customTitle = inflater.inflate(R.layout.custom_action_bar_title, null);
                // With the custom font, the text title shows the activity title and the title
                // image is hidden; otherwise the layout is used as inflated.
                if (customFontExistsAndShouldBeUsed) {
                    TextView titleTextView = customTitle.findViewById(R.id.title);
                    titleTextView.setVisibility(View.VISIBLE);
                    titleTextView.setText(getTitle());
                    customTitle.findViewById(R.id.title_image).setVisibility(View.GONE);
                }
                ab.setCustomView(customTitle, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
                ab.setHomeButtonEnabled(true);
            }
        }

        InstallVerifier.verifyInstallation(MobileSecurityApplication.getContext(), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        // The home/up button just finishes this activity rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            success = true;
        } else {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    public void onStateChanged(ServiceState state, ServiceStateInfo subscriptionInfo) {
        UiHelper.redirectToStartup(this);
    }
}
