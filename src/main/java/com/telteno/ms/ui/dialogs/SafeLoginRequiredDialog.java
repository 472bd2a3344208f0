/*
 * Builds a login prompt dialog whose title, message and first button label are chosen once in
 * onCreateView from two ApplicationSettings flags. Each button recomputes a different condition at
 * click time, from the settings plus the parental control state, and when it holds it cancels a
 * posted notification before closing. Both buttons store resultCode and resultData on the
 * BaseDialog fields and then call dismiss. The first button also starts the login flow on the
 * hosting activity after dismissing.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.UiHelper;
import com.telteno.parentalcontrol.ParentalControlSettings;

import app.scan.NotificationManagerHelper;
import app.scan.SafeLoginLauncher;

/**
 * Asks the user to log in.
 * Title, message and first button label differ when the signed in user has a child profile.
 */
public class SafeLoginRequiredDialog extends BaseDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Small screens drop the dialog frame, and onActivityCreated then stretches the window to
        // fill the screen. Other screens keep a frame and show no title bar.
        if (UiHelper.isSmallScreen(getActivity())) {
            setStyle(STYLE_NO_FRAME, 0);
        } else {
            setStyle(STYLE_NO_TITLE, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs only on small screens and pairs with the frameless style chosen in onCreate, so the
        // dialog window stretches to fill the screen.
        super.onActivityCreated(savedInstanceState);
        if (UiHelper.isSmallScreen(getActivity())) {
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The child variant is used only when both flags are true: the user has signed in and the
        // profile type is child. A false in either flag gives the default login texts.
        boolean isChild = false;
        {
            ApplicationSettings appSettings = ApplicationSettings.getInstance();
            if (appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) &&
                    appSettings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {

                isChild = true;
            }
        }

        // Keeps a reference to the dialog so the anonymous click listeners below can set its
        // result fields and dismiss it.
        final SafeLoginRequiredDialog self = this;

        View dialogView = inflater.inflate(R.layout.dialog_safe_login_required, container);

        {   // title
            TextView titleText = (TextView) dialogView.findViewById(R.id.safe_login_required_title_text);
            titleText.setText(isChild
                    ? R.string.blocked_before_install
                    : R.string.safe_login_required_title);
        }
        {   // icon
            ImageView iconImage = (ImageView) dialogView.findViewById(R.id.safe_login_required_icon_image);
            iconImage.setImageDrawable(UiHelper.createLayerDrawable(
                    getResources(), R.drawable.icon_locked, R.drawable.icon_locked_background));
        }
        {   // message
            TextView messageText = (TextView) dialogView.findViewById(R.id.safe_login_required_message_text);
            // In the child case the message takes one format argument, the application name.
            // Otherwise it takes the application name and then the company name, so each string
            // resource must have placeholders that match.
            messageText.setText(isChild
                    ? getString(R.string.blocked_before_install_message,
                            getString(R.string.safe_application_name))
                    : getString(R.string.safe_login_required_message,
                            getString(R.string.safe_application_name),
                            getString(R.string.company_name)));
        }
        {   // log in
            Button logInButton = (Button) dialogView.findViewById(R.id.safe_first_button);
            // Only the label changes for the child variant. The listener below is the same in both
            // cases, so this button also starts the login flow when it is labelled as log out.
            if (isChild) {
                logInButton.setText(R.string.log_out);
            }
            logInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // This flag is recomputed at click time and does not reuse the one from
                    // onCreateView. Because && binds tighter than ||, it is true when the profile
                    // is not a child and the user has signed in, or when the user has not signed
                    // in and parental control is off. For example, a signed-in child profile gives
                    // false, so the notification is left in place.
                    boolean isChild = false;
                    {
                        ApplicationSettings appSettings = ApplicationSettings.getInstance();
                        if (!appSettings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) &&
                                appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) ||
                                !appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) &&
                                        !ParentalControlSettings.getInstance().isParentalControlEnabled()) {

                            isChild = true;
                        }
                    }
                    if (isChild) {
                        NotificationManagerHelper notificationManagerHelper = new NotificationManagerHelper(
                                MobileSecurityApplication.getInstance());
                        // -49 is the notification id
                        notificationManagerHelper.notificationManager.cancel(-49);
                    }
                    // RESULT_OK marks the login choice, which keeps it apart from the
                    // BUTTON_NEGATIVE stored by the later button.
                    self.resultCode = Activity.RESULT_OK;
                    self.resultData = null;
                    self.dismiss();
                    // Launches the login flow with the hosting activity; the later button does not
                    // do this.
                    SafeLoginLauncher.startSafeFlow(self.getActivity());
                }
            });
        }
        {   // later
            Button laterButton = (Button) dialogView.findViewById(R.id.safe_second_button);
            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // This is the same condition as the first button's, so choosing later also
                    // cancels the notification in the same cases.
                    boolean isChild = false;
                    {
                        ApplicationSettings appSettings = ApplicationSettings.getInstance();
                        if (!appSettings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) &&
                                appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) ||
                                !appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) &&
                                        !ParentalControlSettings.getInstance().isParentalControlEnabled()) {

                            isChild = true;
                        }
                    }
                    if (isChild) {
                        NotificationManagerHelper notificationManagerHelper = new NotificationManagerHelper(
                                MobileSecurityApplication.getInstance());
                        // -49 is the notification id
                        notificationManagerHelper.notificationManager.cancel(-49);
                    }

                    // BUTTON_NEGATIVE marks the later choice, and no login flow is started.
                    self.resultCode = DialogInterface.BUTTON_NEGATIVE;
                    self.resultData = null;
                    self.dismiss();
                }
            });
        }

        return dialogView;
    }
}
