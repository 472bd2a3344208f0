/*
 * Builds the antivirus feature card from a shared template: hides the parts it does not use, wires
 * the action and details buttons, and fills the selected, infected and suspicious counts from the
 * protection manager's infection counter and scan state handler. While started it listens to
 * application settings, and the listener is removed on stop. Whenever antivirus is inactive at
 * start, or a scan-on-install or scan-on-mount setting changes while it is inactive, the scan
 * handler is forced to IDLE and notified on the UI thread. Subclasses call setDetailsVisible to
 * toggle the details button, whose label shows the threat total.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.InfectionCounter;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;
import app.scan.MessageCallback;

public abstract class AntiVirusBaseFragmentScanResults extends AntiVirusBaseFragmentInfections implements View.OnClickListener, MessageCallback {

    protected ImageView iconView;
    private TextView titleView;
    private Button actionButton;
    private Button detailsButton;
    private final String logTag = AntiVirusBaseFragmentScanResults.class.getSimpleName();

    @Override
    public final void onSettingChanged(Object setting) {
        // The setting is cast to ApplicationSettings.Key, so a listener payload of another type
        // throws a ClassCastException here.
        ApplicationSettings.Key key = (ApplicationSettings.Key) setting;
        if ((key == ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION ||
                key == ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED) &&
                !ProtectionFeature.ANTI_VIRUS.isActive(getActivity().getApplicationContext())) {
            // Posted through runOnUiThread so the scan handler and its views are changed on the
            // main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScanStateHandler handler = ProtectionManager.getInstance().getScanStateHandler();
                    handler.scanningState = ScanStateHandler.ScanningState.IDLE;
                    // Right after the assignment the state is IDLE, so this check always passes
                    // and onIdle always runs before notifyStateChanged.
                    if (handler.scanningState == ScanStateHandler.ScanningState.IDLE) {
                        handler.onIdle();
                    }
                    handler.notifyStateChanged();
                }
            });
        }
    }

    @Override
    protected final String getLogTag() {
        return logTag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feature_view_template, container, false);

        titleView = (TextView) view.findViewById(R.id.feature_title);
        titleView.setText("Antivirus");
        getResources();
        titleView.setTextColor(-16728481);

        // The infection list and history parts of the shared template are not used on this card.
        view.findViewById(R.id.feature_infection_list).setVisibility(View.GONE);

        view.findViewById(R.id.feature_history).setVisibility(View.GONE);

        view.findViewById(R.id.feature_info_label1).setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the second label's space, so the surrounding layout
        // does not shift.
        view.findViewById(R.id.feature_info_label2).setVisibility(View.INVISIBLE);

        view.findViewById(R.id.feature_info_icon).setVisibility(View.VISIBLE);
        view.findViewById(R.id.feature_action_button).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.feature_info_label3))
                .setText(R.string.feature_virus_scanner_all_clean);

        actionButton = (Button) view.findViewById(R.id.feature_action_button);
        actionButton.setOnClickListener(this);
        detailsButton = (Button) view.findViewById(R.id.feature_details_button);
        detailsButton.setOnClickListener(this);

        iconView = (ImageView) view.findViewById(R.id.feature_info_icon);

        // The freshly inflated view is passed directly because getView still returns null until
        // onCreateView has returned.
        refresh(view);
        return view;
    }

    @Override
    public void onFeatureStart() {
        super.onFeatureStart();
        // Registered on every start and removed in onFeatureStop, keeping exactly one registration
        // while the card is active.
        ApplicationSettings.getInstance().addListener(this);

        // With antivirus inactive, the handler is reset to IDLE instead of refreshing the counts.
        // An active feature gets its counts rebuilt from the current view.
        if (!ProtectionFeature.ANTI_VIRUS.isActive(getActivity().getApplicationContext())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScanStateHandler handler = ProtectionManager.getInstance().getScanStateHandler();
                    handler.scanningState = ScanStateHandler.ScanningState.IDLE;
                    if (handler.scanningState == ScanStateHandler.ScanningState.IDLE) {
                        handler.onIdle();
                    }
                    handler.notifyStateChanged();
                }
            });
        } else {
            refresh(getView());
        }
    }

    protected final void setDetailsVisible(boolean visible) {
        // The details label shows infected plus suspicious threats. For example, 2 infected and 1
        // suspicious show 3. The action button's background switches with the same flag.
        detailsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            InfectionCounter infectionCounter = ProtectionManager.getInstance().policyManager;
            detailsButton
                    .setText(getString(R.string.feature_virus_scanner_threats_details,
                            infectionCounter.infectedCount
                                    + infectionCounter.suspiciousCount));
        }
        actionButton
                .setBackgroundResource(visible ? R.drawable.darkened_white_button_features_on
                        : R.drawable.white_button_features_enabled_background);
    }

    @Override
    public void onFeatureStop() {
        ApplicationSettings.getInstance().removeListener(this);
        super.onFeatureStop();
    }

    /**
     * Writes the three count labels. When state is true, the card switches to the warning icon,
     * the infected-files text and a fixed title colour. Otherwise only the title colour changes:
     * the infection colour when infected plus suspicious is above zero, or the accent colour when
     * both are 0.
     */
    private void bindCounts(final View view, final boolean state, final int selectedCount,
            final int infectedCount, final int suspiciousCount) {
        final TextView selectedText = (TextView) view.findViewById(R.id.feature_info_total_selected);
        final TextView infectedText = (TextView) view.findViewById(R.id.feature_info_total_infected);
        final TextView suspiciousText = (TextView) view.findViewById(R.id.feature_info_total_suspicious);
        selectedText.setText(getString(R.string.feature_virus_scanner_selected, selectedCount));
        infectedText.setText(getString(R.string.feature_virus_scanner_infected, infectedCount));
        suspiciousText.setText(getString(R.string.feature_virus_scanner_suspicious, suspiciousCount));
        if (state) {
            TextView state3 = (TextView) view.findViewById(R.id.feature_info_label3);
            iconView.setImageResource(R.drawable.ic_warning);
            state3.setText(R.string.feature_virus_scanner_infected_files);
            getResources();
            titleView.setTextColor(-21760);
        } else {
            final int colorId_title = (infectedCount + suspiciousCount) > 0 ?
                    R.color.storage_infection_count
                    : R.color.feature_virus_scanner_accent_color;
            titleView.setTextColor(getResources().getColor(colorId_title));
        }
    }

    /**
     * Collects the counts and the infection flag, then hands them to bindCounts. A missing counter
     * gives 0 infected and 0 suspicious, and a missing scan handler gives 0 selected with no
     * infection flagged.
     */
    private void refresh(View view) {
        int selectedFileCount = 0;
        final int infectedFileCount;
        final int suspiciousFileCount;
        boolean infectionPresent = false;

        final InfectionCounter infectionCounter = ProtectionManager.getInstance().policyManager;
        final ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();

        if (infectionCounter != null) {
            // Adding and then subtracting the suspicious count leaves the infected count
            // unchanged. For example, 4 + 2 - 2 gives 4.
            infectedFileCount = infectionCounter.infectedCount + infectionCounter.suspiciousCount
                    - infectionCounter.suspiciousCount;
            suspiciousFileCount = infectionCounter.suspiciousCount;
        } else {
            suspiciousFileCount = 0;
            infectedFileCount = 0;
        }

        if (scanStateHandler != null) {
            infectionPresent = scanStateHandler.infectionPresent;
            selectedFileCount = scanStateHandler.selectedFileCount;
        }

        bindCounts(view, infectionPresent, selectedFileCount, infectedFileCount, suspiciousFileCount);
    }
}
