/*
 * Shows one tip in a dialog layout, choosing its title and text from an integer type passed as an
 * intent extra. onCreate reads the type, fills title and description in a switch and writes both
 * into the two balloon text views. A type no case matches leaves both as empty strings. The
 * subscription comparison type also appends one paragraph for each string resource id in a second
 * integer-list extra.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

import java.util.ArrayList;

/**
 * Shows a quick tip to the user.
 */
public class QuickTipsActivity extends TrackableActivity {

    /**
     * Holds the type read from the intent in onCreate; it is UNKNOWN until then.
     */
    private int currentTipType = QuickTipsType.UNKNOWN;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.quick_tips_dialog);
        UiHelper.lockOrientation(this);

        String title = "";
        String description = "";
        // A missing extra gives UNKNOWN, which no case matches, so the dialog shows an empty title
        // and description.
        int tipType = getIntent().getIntExtra(
                QuickTipsIntentExtendedDataName.QUICK_TIPS_TYPE, QuickTipsType.UNKNOWN);
        currentTipType = tipType;

        switch (tipType) {
            case QuickTipsType.SAFE_BROWSER:
                title = getString(R.string.realtime_protection_safe_browser_title);
                description = getString(R.string.quick_tips_safe_browser_description, title, "Safe Browser");
                break;

            case QuickTipsType.ANTIVIRUS:
                title = "Antivirus";
                description = getString(R.string.quick_tips_antivirus_description);
                break;

            case QuickTipsType.FEATURING_SUBSCRIPTION_COMPARISON:
                title = getString(R.string.subscriptions_title);
                description = getString(R.string.quick_tips_subscription_comparison_description);

                // For this type the caller must supply this list of string resource ids, because
                // the loop below walks it without a null check.
                ArrayList<Integer> featureTextStrings =
                        getIntent().getIntegerArrayListExtra(
                                QuickTipsIntentExtendedDataName.QUICK_TIPS_SUBSCRIPTION_TYPES);

                StringBuilder descriptionStringBuilder = new StringBuilder(description);

                // Each id adds its string after three newlines; for example, two ids give
                // description, "\n\n\n", first text, "\n\n\n", second text.
                for (int featureTextString : featureTextStrings) {

                    // Adding description details for each specific feature
                    descriptionStringBuilder.append("\n\n\n").
                            append(getString(featureTextString));
                }

                description = descriptionStringBuilder.toString();

                break;

            case QuickTipsType.FINDER:
                title = "Finder";
                description = getString(R.string.quick_tips_finder_description, title, "My Multi-Device Security");
                break;

            // Types 0 and 6 have no named constant in QuickTipsType and load their strings by
            // numeric resource id.
            case 0:
                title = getString(2131755331);
                description = getString(2131755175, title);
                break;

            case 6:
                title = getString(2131755090);
                description = getString(2131755108);
                break;
        }

        TextView titleTextView = (TextView) findViewById(R.id.quick_tips_balloon_title_textview);
        titleTextView.setText(title);

        TextView descriptionTextView = (TextView) findViewById(R.id.quick_tips_balloon_description_textview);
        descriptionTextView.setText(description);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getTrackingViewName() {
        // The view name this activity reports to tracking.
        return "quick_tips_activity";
    }

    // Intent extra names
    public class QuickTipsIntentExtendedDataName {

        // This is the type of the Quick Tips message to be shown
        public static final String QUICK_TIPS_TYPE = "com.telteno.fsms.QuickTipsType";

        // This is an additional details about the quick tips used by subscriptions management
        public static final String QUICK_TIPS_SUBSCRIPTION_TYPES =
                "com.telteno.fsms.QuickTipsSubscriptionTypes";
    }

    // Available quick tips types
    public class QuickTipsType {

        /**
         * Sentinel used as the intent default; it sits outside every handled case.
         */
        public static final int UNKNOWN = -1;

        public static final int ANTIVIRUS = 1;
        public static final int FEATURING_SUBSCRIPTION_COMPARISON = 3;
        public static final int SAFE_BROWSER = 4;
        public static final int FINDER = 7;
    }
}
