/*
 * Base for the app's custom toasts: subclasses supply the inner view through createView, and a
 * FsmsToastType decides whether the toast is enabled and which notification it belongs to. display
 * wraps that view in a shared container layout and shows it at the top of the screen for the long
 * duration. On Android O and later it also plays the sound of the type's notification channel when
 * that channel's importance is at least default. show is the normal entry point, while
 * display(true) skips the enabled check.
 */
package com.telteno.ms.ui.toasts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsNotification;

public abstract class FsmsToast
{
    /**
     * Supplies both the enabled check and the notification info whose channel picks the sound.
     */
    protected final FsmsToastType type;

    FsmsToast(FsmsToastType type)
    {
        this.type = type;
    }

    public void show()
    {
        this.display(false);
    }

    public final void display(boolean test_mode)
    {
        // test_mode shows the toast even when its type is disabled.
        if((this.type.isEnabled()) || test_mode)
        {
            final Context context = MobileSecurityApplication.getContext();
            final ViewGroup layout = buildContainer(context);
            final Toast toast = new Toast(context);

            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();

            final FsmsNotification notificationInfo = this.type.notification;
            NotificationChannel channel;
            final Uri notificationSound;

            // Sound needs API 26 or later, an existing channel and at least default importance; in
            // any other case, or when the channel has no sound, nothing plays.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    && (null != (channel = notificationInfo.getChannel()))
                    && (channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT))
            {
                notificationSound = channel.getSound();
            }
            else
            {
                notificationSound = null;
            }

            if(null != notificationSound)
            {
                final MediaPlayer mp = MediaPlayer.create(context, notificationSound);
                // MediaPlayer.create returns null when the sound cannot be prepared; the toast is
                // already showing, so returning only skips the sound.
                if(null == mp)
                {
                    return;
                }
                // The player releases itself once playback completes.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer)
                    {
                        mp.reset();
                        mp.release();
                    }
                });
                mp.start();
            }
        }
    }

    private ViewGroup buildContainer(Context context)
    {
        // The container is inflated with no parent; the subclass view is built against
        // toast_contents for its layout parameters and then added to it here.
        final ViewGroup layout = (ViewGroup)LinearLayout.inflate(context, R.layout.notification_toast_container, null);
        final ViewGroup containedView = (ViewGroup) layout.findViewById(R.id.toast_contents);
        containedView.addView((ViewGroup)createView(context, containedView));

        return layout;
    }

    protected abstract View createView(Context context, ViewGroup container);
}
