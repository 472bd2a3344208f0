/*
 * Toast naming an app scanned at install time. show gets the package from the Bundle: when the
 * long extra is absent it takes the package name extra directly, otherwise
 * InstallScanPackageResolver resolves the long value and calls back onPackageResolved. Both paths
 * store packageName before the base show, because createView needs it to look up the app label and
 * icon.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.InstallScanPackageResolver;

public class FsmsToastSafeApp extends FsmsToast implements InstallScanPackageResolver.Listener
{
    /**
     * Must be set before the base show runs, since createView reads it.
     */
    private String packageName;
    private final Bundle extras;

    public FsmsToastSafeApp(Bundle extras)
    {
        super(FsmsToastType.TOAST_SAFE_APP);
        this.extras = extras;
    }

    @Override
    protected final View createView(Context context, ViewGroup container)
    {
        Drawable appIcon;
        String appName = null;
        final PackageManager packageManager = context.getPackageManager();

        ApplicationInfo appInfo = null;
        // An unknown package leaves appInfo null, and the layout is then returned without its
        // label or icon filled in.
        try
        {
            appInfo = packageManager.getApplicationInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View view = layoutInflater.inflate(R.layout.notification_toast_safe_app, container, false);

        if(appInfo != null)
        {
            final ImageView toast_image_view = (ImageView) view.findViewById(R.id.toast_image);
            final TextView toast_message_view = (TextView) view.findViewById(R.id.toast_message);

            appName = packageManager.getApplicationLabel(appInfo).toString();
            toast_message_view.setText(context.getString(R.string.fsmsd_mshield_install_scan_md_fsmsd_context, appName));
            appIcon = packageManager.getApplicationIcon(appInfo);
            toast_image_view.setImageDrawable((appIcon));
        }

        return view;
    }

    @Override
    public final void show()
    {
        // Checking the enabled flag here keeps the resolver from running for a disabled toast; the
        // base show checks it again.
        if(this.type.isEnabled())
        {
            // -1 is the default for an absent extra, so a stored value of -1 is also treated as
            // absent.
            final long returnValue = extras.getLong("kjd jshuady", -1);

            if (returnValue == -1)
            {
                final String packageName = extras.getString("lkfioufjs");

                // A missing or empty name shows nothing.
                if (!TextUtils.isEmpty(packageName))
                {
                    this.packageName = packageName;
                    super.show();
                }
            }
            else
            {
                // The resolver reports back through onPackageResolved.
                final InstallScanPackageResolver resolver = new InstallScanPackageResolver(this, returnValue);
                resolver.run();
            }
        }
    }

    @Override
    public final void onPackageResolved(String packageName)
    {
        // An empty resolved name shows nothing.
        if(!TextUtils.isEmpty(packageName))
        {
            this.packageName = packageName;
            super.show();
        }
    }
}
