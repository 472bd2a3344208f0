/*
 * Presents an updated licence agreement with two paragraphs that contain links, plus an accept
 * button. It is frameless and stretched to full screen on small screens, and a title-less dialog
 * otherwise. Accepting copies the latest EULA version into the accepted-version setting, cancels a
 * posted notification, tracks the acceptance and sets RESULT_OK. Tracking events are also sent on
 * every resume, on any dismissal without acceptance, and on a link tap in either paragraph. The
 * accepted flag links the accept handler to onDismiss.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.UiHelper;

import app.scan.NotificationManagerHelper;

public class EulaUpdatedDialog extends BaseDialog implements UiHelper.ITextViewLinkCallback {
    /**
     * Set only by the accept handler, before dismiss(), so onDismiss can tell acceptance apart
     * from any other way of closing.
     */
    private boolean accepted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On small screens STYLE_NO_FRAME lets onActivityCreated stretch the window over the whole
        // screen; larger screens keep a framed dialog without a title.
        if (UiHelper.isSmallScreen(getActivity())) {
            setStyle(STYLE_NO_FRAME, 0);
        } else {
            setStyle(STYLE_NO_TITLE, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (UiHelper.isSmallScreen(getActivity())) {
            // The window can be null, and then the stretch is skipped.
            final Window dialogWindow = getDialog().getWindow();
            if (dialogWindow != null) {
                dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dlg_eula_updated, container);
        final TextView lblHeader = (TextView) view.findViewById(R.id.lbl_header);
        lblHeader.setText(getString(R.string.epp_service_logo_description, getString(R.string.product_name)));

        final TextView lblInfo = (TextView) view.findViewById(R.id.lbl_info);
        // LinkMovementMethod makes the links that setHtmlWithLinks creates clickable; this is
        // passed as the callback, so taps go to onLinkClick.
        lblInfo.setMovementMethod(LinkMovementMethod.getInstance());
        final String privacyStatementUrl = getString(R.string.privacy_statement_url);
        // The privacy statement URL is formatted into the EULA text, which is then rendered as
        // HTML with links.
        final String text = getString(R.string.the_software_is_governed_by_our_eula, privacyStatementUrl);
        UiHelper.setHtmlWithLinks(lblInfo, text, this);

        final TextView lblMoreInfo = (TextView) view.findViewById(R.id.lbl_more_info);
        lblMoreInfo.setMovementMethod(LinkMovementMethod.getInstance());
        final String infoUrl = getString(R.string.info_url);
        final String textMoreInfo = getString(R.string.what_do_we_collect, infoUrl);
        UiHelper.setHtmlWithLinks(lblMoreInfo, textMoreInfo, this);

        Button btnAccept = (Button) view.findViewById(R.id.btn_accept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is recorded by storing the current LATEST_EULA_VERSION as
                // ACCEPTED_EULA_VERSION, which makes the two settings equal.
                ApplicationSettings.getInstance().setString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION,
                        ApplicationSettings.getInstance().getString(ApplicationSettings.Key.LATEST_EULA_VERSION));

                final NotificationManagerHelper helper = new NotificationManagerHelper(getActivity());
                // Cancels the notification with id -51 through the system notification manager.
                helper.notificationManager.cancel(-51);

                // ACCEPTED_EULA_VERSION is read back right after it is written, so the event
                // carries the version that was just accepted.
                TrackingHelper.getInstance().trackEvent(57, ApplicationSettings.getInstance().getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION));
                resultCode = Activity.RESULT_OK;
                resultData = null;
                // accepted has to be true before dismiss(), because the dismissal runs onDismiss,
                // which checks it.
                accepted = true;
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal that did not go through the accept button sends event 58 with the latest
        // version.
        if (!accepted) {
            TrackingHelper.getInstance().trackEvent(58, ApplicationSettings.getInstance().getString(ApplicationSettings.Key.LATEST_EULA_VERSION));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so one dialog can send this event more than once.
        TrackingHelper.getInstance().trackEvent(56, ApplicationSettings.getInstance().getString(ApplicationSettings.Key.LATEST_EULA_VERSION));
    }

    @Override
    public final void onLinkClick(View view, URLSpan span) {
        final String eulaVersion = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.LATEST_EULA_VERSION);
        // The source view is compared by identity with the two labels to pick the tracking event.
        // A link from any other view is still opened but not tracked.
        if ((view == getView().findViewById(R.id.lbl_info))) {
            TrackingHelper.getInstance().trackEvent(59, eulaVersion);
        } else if (view == getView().findViewById(R.id.lbl_more_info)) {
            TrackingHelper.getInstance().trackEvent(60, eulaVersion);
        }
        final String url = span.getURL();
        // The span's URL is opened through UiHelper whichever view it came from.
        UiHelper.openUrl(getActivity(), url);
    }
}
