/*
 * Warning screen that tells the user whether this app is background-restricted, logs which variant
 * was shown, and offers a settings button and a close button. Both buttons log the choice and post
 * a message to a Handler whose callback is the activity itself. handleMessage then opens the
 * matching system screen, closes the task, or does both. On creation the screen also locks its
 * orientation and cancels a notification.
 */
package com.telteno.ms.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;

import app.scan.NotificationManagerHelper;

/**
 * Activity that handles Background restriction warning
 */
@TargetApi(Build.VERSION_CODES.P)
public class BackgroundRestrictionWarningActivity extends TrackableActivity implements Handler.Callback
{
    private PowerManager powerManager;
    private String packageName;

    private boolean wasRestricted;

    /**
     * Message codes handled by handleMessage; any other code leaves the message unprocessed.
     */
    private final int MSG_CLOSE = 1;
    private final int MSG_OPEN_APP_SETTINGS = 2;
    private final int MSG_BATTERY_SETTINGS = 3;

    private MobileSecurityApplication app;

    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(2131427370);

        UiHelper.lockOrientation(this);

        app = (MobileSecurityApplication)getApplication();

        // The handler is created on the thread running onCreate with this activity as its
        // callback, so button messages are handled there after the click returns.
        handler = new Handler(this);

        powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);

        packageName = getPackageName();
        wasRestricted = false;

        TextView textView = (TextView) findViewById(R.id.textView);
        Button settingsButton = (Button) findViewById(R.id.settingsButton);
        Button closeButton = (Button) findViewById(R.id.closeButton);

        final String labelValue;

        // The restriction check runs only on Android P and later. On older versions, or when the
        // app is unrestricted, the no-longer-restricted text is shown, and both branches give the
        // settings button the same text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ResultReceiver.ReceiverUtils.Companion.isBackgroundRestricted((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)))
        {
            textView.setText(getString(2131755140, "Security"));
            settingsButton.setText(2131755672);

            labelValue = "background_restricted";
        }
        else
        {
            textView.setText(getString(2131755141, "Security"));
            settingsButton.setText(2131755672);

            labelValue = "background_restricted_no_more";
        }
        // The label chosen above is reused by both button events, so every logged click is tied to
        // the variant that was shown.
        TrackingHelper.getInstance().trackEvent(82, labelValue, null);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                TrackingHelper.getInstance().trackEvent(82, labelValue, "settings");
                handler.sendEmptyMessage(MSG_OPEN_APP_SETTINGS);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                TrackingHelper.getInstance().trackEvent(82,
                        labelValue,
                        "close");
                handler.sendEmptyMessage(MSG_CLOSE);
            }
        });

        NotificationManagerHelper helper = new NotificationManagerHelper(app);
        // Cancels the notification with this id through the helper's notification manager.
        helper.notificationManager.cancel(-52);
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        boolean processed = true;

        switch (msg.what)
        {
            case MSG_CLOSE:
                // Closing finishes the activity, removes its task from recents and then calls
                // app.exit().
                finishAndRemoveTask();
                app.exit();
                break;
            case MSG_OPEN_APP_SETTINGS:
                // Opens this package's system app-details screen as a new task, then closes this
                // screen the same way as MSG_CLOSE.
                Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package", packageName, null);
                appSettingsIntent.setData(uri);
                startActivity(appSettingsIntent);

                // Closing the dialog
                finishAndRemoveTask();
                app.exit();
                break;
            case MSG_BATTERY_SETTINGS:
                // The battery screen needs API 23 and a PowerManager; without them the case falls
                // through and the message is reported as unhandled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null)
                {
                    Intent intent = new Intent();

                    // If optimizations are already ignored, the general settings list opens;
                    // otherwise the per-package request is shown for this package.
                    if (powerManager.isIgnoringBatteryOptimizations(packageName))
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    else
                    {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    // Closing the dialog
                    finishAndRemoveTask();
                    app.exit();
                    break;
                }
                // falls through: the message is not handled
            default:
                processed = false;
        }

        return processed;
    }

    @Override
    public final String getTrackingViewName()
    {
        // No tracking view name is reported for this screen.
        return null;
    }

}
