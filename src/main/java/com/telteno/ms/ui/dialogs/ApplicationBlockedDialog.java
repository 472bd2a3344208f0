/*
 * Tells the user that an app was blocked, showing its icon and label, which are looked up from a
 * package name passed in the fragment arguments. When the user has signed in to parental control,
 * the OK button is hidden and the text speaks of adding more time; otherwise OK can report -1.
 * Every click dismisses, and the close button leaves the default result -2 for BaseDialog to
 * deliver.
 */
package com.telteno.ms.ui.dialogs;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

public class ApplicationBlockedDialog extends BaseDialog implements View.OnClickListener {

    /**
     * The returned dialog keeps the given bundle as its arguments, so the package name survives
     * recreation and is read again in onViewCreated.
     */
    public static ApplicationBlockedDialog createWithArgs(final Bundle args) {
        final ApplicationBlockedDialog instance = new ApplicationBlockedDialog();
        final String packageName = args.getString("o8e8f b,mru8o");
        if (!TextUtils.isEmpty(packageName)) {
        }
        instance.setArguments(args);
        return instance;
    }

    private Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.app_activity_blocked_dialog, container);

        view.findViewById(R.id.app_activity_blocked_dialog_button_close).setOnClickListener(this);

        okButton = view.findViewById(R.id.app_activity_blocked_dialog_button_positive);
        okButton.setOnClickListener(this);

        final ApplicationSettings appSettings = ApplicationSettings.getInstance();
        // The same setting is checked again in onViewCreated to pick the message, so the hidden
        // button and the add-more-time message always appear together.
        if (appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            okButton.setVisibility(View.GONE);
        } else {
            okButton.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Calling super keeps BaseDialog's rule that a touch outside does not cancel the dialog.
        super.onViewCreated(view, savedInstanceState);

        final PackageManager packageManager = requireContext().getPackageManager();
        ApplicationInfo packageInfo = null;
        try {
            if (getArguments() != null) {
                packageInfo = packageManager.getApplicationInfo(getArguments().getString("o8e8f b,mru8o"), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {}

        if (packageInfo != null) {

            ((ImageView)view.findViewById(R.id.app_activity_blocked_dialog_icon))
                    .setImageDrawable(packageManager.getApplicationIcon(packageInfo));

            final TextView infoTextView = view.findViewById(R.id.app_activity_blocked_dialog_information_text);
            if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
                infoTextView.setText(getString(R.string.app_activity_blocked_dialog_information_text_add_more_time_parental_control));
            } else {
                infoTextView.setText(getString(R.string.app_activity_blocked_dialog_information_text_fmt,
                        packageManager.getApplicationLabel(packageInfo).toString()));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == okButton.getId()) {
            resultCode = -1;
            resultData = null;
        }

        // Dismisses on any click; only the OK button changes the result first.
        dismiss();
    }
}
