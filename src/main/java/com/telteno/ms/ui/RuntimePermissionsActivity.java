/*
 * Walks the user through the runtime permissions of one category picked by an intent extra index,
 * then finishes with a result that tells whether location was skipped. A single currentState field
 * decides what the action button does: start the permission request, open the app's system
 * settings, or finish. updateScreen chooses the screen from the permission status after creation,
 * a button press, a permission result or a return from settings. The location switch stores
 * LOCATION_PERMISSION_SKIPPED in settings. loadCategory, requestMissingPermissions and
 * finishWithResult read that setting to decide whether to stop early and which result code to
 * return.
 */
package com.telteno.ms.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.tracking.TrackableActivity;

import java.util.Map;

import app.scan.PermissionRequester;

/**
 * Activity responsible for communicating runtime permissions to users.
 */

public class RuntimePermissionsActivity extends TrackableActivity implements View.OnClickListener {
    /**
     * State values; stateInitial applies only until the first screen is built.
     */
    private final int stateInitial = 0;
    /**
     * Used both as the permission request code and as a state meaning a request is in progress, in
     * which the action button matches no branch and does nothing.
     */
    private final int permissionRequestCode = 111;
    private final int stateNeedsAction = 112;
    /**
     * Also used as the request code when opening app settings.
     */
    private final int stateOpenSettings = 113;
    private final int stateAllowed = 114;
    private int currentState = stateInitial;
    private Button actionButton;
    private RuntimePermissionCategory category;
    private View placeholderView;
    private View permissionsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set and may already call finish, but onCreate still continues
        // to build the views.
        loadCategory();
        UiHelper.lockOrientation(this);
        setContentView(R.layout.runtime_permission);

        placeholderView = findViewById(R.id.heading_text_layout);
        permissionsView = findViewById(R.id.allowed_permission_list);
        actionButton = (Button) findViewById(R.id.post_request_action_button);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCategory();
        // Only the first resume builds the initial screen; after any action the state differs, so
        // returning to the activity does not reset what is shown.
        if (currentState == stateInitial) {
            updateScreen(true, false);
        }
    }

    private void loadCategory() {
        Intent intent = getIntent();
        int selectedCategory;

        // The extra is an ordinal of RuntimePermissionCategory, defaulting to the first one, and
        // must be a valid index into values().
        selectedCategory = intent.getIntExtra("permission_query_category", 0);
        category = RuntimePermissionCategory.values()[selectedCategory];
        boolean filteredOutLocation = ApplicationSettings.getInstance().getBoolean(Key.LOCATION_PERMISSION_SKIPPED);

        // Stops early when the category does not apply on this device, or when only location
        // remains and the user has already chosen to skip it.
        if (!category.isSupported(this) || (hasOnlyLocationLeft() && filteredOutLocation)) {
            finishWithResult();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only handle our own request code
        if (requestCode != permissionRequestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            updateScreen(false, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity, including the settings screen, triggers a re-check of the
        // grants, because the request code is not inspected.
        updateScreen(false, false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == actionButton.getId()) {
            // The button's action depends on the current state: start the request, open settings,
            // or finish.
            if (currentState == stateNeedsAction) {
                updateScreen(false, true);
            } else if (currentState == stateOpenSettings) {
                final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                // Returning from settings arrives in onActivityResult, which refreshes the screen
                // with the new grant state.
                startActivityForResult(intent, stateOpenSettings);
            } else if (currentState == stateAllowed) {
                finishWithResult();
            }
        }
    }

    private void requestMissingPermissions() {
        String missingPermissions[] = category.getMissingPermissions(this);
        boolean filteredOutLocation = ApplicationSettings.getInstance().getBoolean(Key.LOCATION_PERMISSION_SKIPPED);

        // Nothing is requested if nothing is missing or only a skipped location group remains; the
        // activity ends with the matching result instead.
        if ((hasOnlyLocationLeft() && filteredOutLocation) || missingPermissions.length <= 0) {
            finishWithResult();
        } else {
            PermissionRequester.requestPermissions(this, missingPermissions, permissionRequestCode);
            // Set again after requesting so that button presses do nothing until
            // onRequestPermissionsResult refreshes the screen.
            currentState = permissionRequestCode;
        }
    }

    private void updateScreen(boolean isInit, boolean stateChanged) {
        // The order matters: the initial list comes first, then a button-driven request, then the
        // location switch once everything is granted, finishing when there are no groups, and
        // otherwise the optional-permissions screen.
        if (isInit) {
            showAllAllowed();
        } else if (stateChanged) {
            showPermissionRequest();
        } else if (category.isAllGranted(this)) {
            showLocationSwitch();
        } else if (category.getPermissionGroups(this).size() == 0) {
            finishWithResult();
        } else {
            showOptionalPermissions();
        }
    }

    private void showPermissionRequest() {
        // Marks a request in progress before the list is hidden and the request starts.
        currentState = permissionRequestCode;
        permissionsView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);

        findViewById(R.id.post_request_spacer_two);
        findViewById(R.id.post_request_spacer_three).setVisibility(View.GONE);

        requestMissingPermissions();
    }

    private void showOptionalPermissions() {
        populatePermissionList(false);
        // Hide the location settings views as they are unnecessary for this path
        findViewById(R.id.location_settings_switch).setVisibility(View.GONE);
        findViewById(R.id.location_settings_description).setVisibility(View.GONE);
        findViewById(R.id.location_settings_title).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.heading_text)).setText(getString(R.string.permissions_are_optional, "Contoso Multi-Device Security"));
        actionButton.setText(R.string.allow_permissions);
    }

    private void showAllAllowed() {
        // populatePermissionList sets stateNeedsAction, so pressing the button on this first
        // screen starts the request.
        populatePermissionList(true);
        ((TextView) findViewById(R.id.heading_text)).setText(getString(R.string.permissions_are_allowed, "Contoso Multi-Device Security"));
        actionButton.setText(R.string.done_permissions);
    }

    private void populatePermissionList(final boolean allAllowed) {
        currentState = stateNeedsAction;
        permissionsView.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.GONE);

        findViewById(R.id.post_request_group_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.allowed_permission_location_settings).setVisibility(View.GONE);

        // Populate the permission list view with views describing the individual permissions needed
        LinearLayout permissionList = (LinearLayout) findViewById(R.id.allowed_permission_group_list);
        // Cleared first so repeated calls rebuild the rows instead of appending duplicates.
        permissionList.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        PackageManager packageManager = getPackageManager();
        Map<String, PermissionGroupInfo> groups = category.getPermissionGroups(this);
        for (final String permissionName : groups.keySet()) {
            PermissionGroupInfo info = groups.get(permissionName);

            // Inflated without a parent; it is attached to the list at the end of the loop.
            View entryView = inflater.inflate(R.layout.runtime_permission_entry, null);

            ImageView iconImage = (ImageView) entryView.findViewById(R.id.post_request_icon_image);
            Drawable groupIcon = info.loadIcon(packageManager);
            // Colorize the image
            final LightingColorFilter iconFilter = new LightingColorFilter(0, 0xFF6B6B6B);
            groupIcon.setColorFilter(iconFilter);
            iconImage.setImageDrawable(groupIcon);

            TextView descriptionTextView = (TextView) entryView.findViewById(R.id.post_request_permission_description);
            descriptionTextView.setText(RuntimePermissionCategory.getGroupDescription(this, permissionName, allAllowed));

            // Location permission uses a different layout for the row
            Switch permissionSwitch = (Switch) entryView.findViewById(R.id.allowed_permission_location_switch);
            TextView descriptionView = (TextView) entryView.findViewById(R.id.allowed_permission_location_description);
            TextView titleTextView = (TextView) entryView.findViewById(R.id.allowed_permission_location_title);
            // Only row layouts that contain the switch and title are handled; the location row
            // gets a live switch on the optional screen, while other visible switches are hidden.
            if (permissionSwitch != null && titleTextView != null) {
                if (!allAllowed && permissionName.equals(Manifest.permission_group.LOCATION)) {
                    bindLocationSwitch(false, permissionSwitch, titleTextView, descriptionView);
                } else if (permissionSwitch.getVisibility() == View.VISIBLE) {
                    titleTextView.setVisibility(View.GONE);
                    permissionSwitch.setVisibility(View.GONE);
                    descriptionView.setVisibility(View.GONE);
                }
            }
            permissionList.addView(entryView);
        }
    }

    private void showLocationSwitch() {
        // In this state the button opens app settings, where a permission can be changed after the
        // system dialog.
        currentState = stateOpenSettings;
        permissionsView.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.GONE);
        findViewById(R.id.post_request_group_layout).setVisibility(View.GONE);

        TextView detailsView = (TextView) findViewById(R.id.allowed_permission_location_settings);
        detailsView.setVisibility(View.VISIBLE);
        detailsView.setText(
                getString(R.string.location_permission_explanation, "Contoso Multi-Device Security", "Security"));

        Map<String, PermissionGroupInfo> groups = category.getPermissionGroups(this);

        for (final String permissionName : groups.keySet()) {
            // Only the location group binds the screen-level switch; other groups add nothing
            // here.
            if (permissionName.equals(Manifest.permission_group.LOCATION)) {
                Switch permissionSwitch = (Switch) findViewById(R.id.location_settings_switch);
                TextView descriptionView = (TextView) findViewById(R.id.location_settings_description);
                TextView titleView = (TextView) findViewById(R.id.location_settings_title);
                bindLocationSwitch(true, permissionSwitch, titleView, descriptionView);
            }
        }
        actionButton.setText(R.string.skip_permissions);
    }

    /**
     * The listener is attached before setChecked(true), so an unchecked switch fires it once and
     * stores "not skipped" along with the matching state and button text.
     */
    final private void bindLocationSwitch(final boolean openSettingsMode, final Switch permissionSwitch, final TextView titleView,
            final TextView descriptionView) {
        titleView.setText(getString(R.string.location_permission, "Finder"));
        titleView.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        permissionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means location is wanted, so the skip flag is stored as false and the
                // button returns to its request or settings action.
                if (isChecked) {
                    if (openSettingsMode) {
                        currentState = stateOpenSettings;
                        actionButton.setText(R.string.skip_permissions);
                    } else {
                        currentState = stateNeedsAction;
                        actionButton.setText(R.string.allow_permissions);
                    }
                    Boolean isSkipped = false;
                    ApplicationSettings settings = ApplicationSettings.getInstance();
                    settings.setString(Key.LOCATION_PERMISSION_SKIPPED, settings.serializer.serialize(isSkipped, boolean.class));
                    // The track is drawn at alpha 122 when on and fully opaque, 255, when off.
                    permissionSwitch.getTrackDrawable().setAlpha(122);
                } else {
                    // Turning location off when it is the only group left makes the button finish
                    // the activity.
                    if (hasOnlyLocationLeft()) {
                        currentState = stateAllowed;
                        actionButton.setText(R.string.done_permissions);
                    }
                    Boolean isSkipped = true;
                    ApplicationSettings settings = ApplicationSettings.getInstance();
                    settings.setString(Key.LOCATION_PERMISSION_SKIPPED, settings.serializer.serialize(isSkipped, boolean.class));
                    permissionSwitch.getTrackDrawable().setAlpha(255);
                }
            }
        });
        permissionSwitch.setChecked(true);
        permissionSwitch.setVisibility(View.VISIBLE);
    }

    private boolean hasOnlyLocationLeft() {
        Map<String, PermissionGroupInfo> groups = category.getPermissionGroups(this);
        // True when no groups remain, or when the single remaining group is location.
        return (groups.keySet().size() == 0
                || (groups.keySet().size() == 1 && groups.containsKey(Manifest.permission_group.LOCATION)));
    }

    private void finishWithResult() {
        if (ApplicationSettings.getInstance().getBoolean(Key.LOCATION_PERMISSION_SKIPPED)) {
            // Result code 2 tells the caller that location was skipped; otherwise the result is
            // RESULT_OK.
            setResult(2);
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with back reports RESULT_CANCELED instead of the skip-based codes from
        // finishWithResult.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public final String getTrackingViewName() {
        // The view name this activity reports to tracking.
        return "runtime_permissions_activity";
    }
}
