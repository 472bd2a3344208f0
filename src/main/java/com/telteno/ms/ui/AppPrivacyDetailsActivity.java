/*
 * Looks the package up with its permissions and closes before any layout is set when it cannot be
 * found. Otherwise it fills the header from the extras and the icon from the package, and lists
 * the requested permissions by their labels, one per line. The settings button opens the system
 * app details screen for the same package.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Privacy details of one app chosen in AppPrivacyRatingActivity (extras extra_details_package_name,
 * extra_details_application_name, extra_details_application_rating 1 to 3): its rating badge, the
 * permissions it asks for, and a link to its system settings. Closes if the app is gone.
 */
public class AppPrivacyDetailsActivity extends TrackableActivity implements View.OnClickListener {
    /**
     * Kept for the settings button; it is non-null whenever the layout has been set.
     */
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = getIntent().getStringExtra("extra_details_package_name");
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        if (packageName != null) {
            try {
                // GET_PERMISSIONS is needed for requestedPermissions to be filled.
                info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled since the list was shown
            }
        }
        if (info == null) {
            finish();
            // Returns before setContentView, so no views are looked up for a missing app.
            return;
        }
        setContentView(R.layout.app_privacy_details_activity);
        ((ImageView) findViewById(R.id.app_privacy_details_icon)).setImageDrawable(info.applicationInfo.loadIcon(pm));
        ((TextView) findViewById(R.id.app_privacy_details_name))
                .setText(getIntent().getStringExtra("extra_details_application_name"));
        // When the rating extra is absent, 0 is passed.
        ApplicationPrivacyListAdapter.applyRatingBadge((ImageView) findViewById(R.id.app_privacy_details_rating),
                getIntent().getIntExtra("extra_details_application_rating", 0));

        List<CharSequence> permissions = new ArrayList<>();
        // The array is null for an app that requests no permissions, which leaves the list empty.
        if (info.requestedPermissions != null) {
            for (String permission : info.requestedPermissions) {
                try {
                    // Shows the permission's label rather than its name.
                    permissions.add(pm.getPermissionInfo(permission, 0).loadLabel(pm));
                } catch (PackageManager.NameNotFoundException e) {
                    // a permission no installed package defines has no label to show
                }
            }
        }
        ((TextView) findViewById(R.id.app_privacy_details_permissions)).setText(TextUtils.join("\n", permissions));
        findViewById(R.id.app_privacy_details_settings).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The package URI makes the system settings open this app's own page.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)));
    }

    @Override
    public final String getTrackingViewName() {
        return "app_privacy_details_activity";
    }
}
