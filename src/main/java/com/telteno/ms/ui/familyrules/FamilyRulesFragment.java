/*
 * Builds the family-rules screen and redraws its state every time it resumes. onCreateView
 * inflates the layout, hides two header icons, sets the title and tints the time-left progress
 * bar. It also wires two buttons to the view model's static launchers. onResume branches on
 * isChildProfile. For a child profile it reads app-control flags, the allowed-package count and
 * two schedules from the view model's AppControlDatabase and sets visibility and text for each
 * matching view. Otherwise it shows another section with one of two linked messages, chosen from
 * sign-in, pending-change and category-control flags. Nothing is cached between resumes except the
 * view model and progress bar fields.
 */
package com.telteno.ms.ui.familyrules;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.BaseFeatureView;
import com.telteno.ms.ui.UiHelper;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.scan.AppControlDatabase;
import app.scan.CalendarUtils;
import app.scan.FeatureFlags;
import app.scan.SafeLoginLauncher;
import app.scan.ViewModelLocator;

public class FamilyRulesFragment extends BaseFeatureView {
    /**
     * Set up in onCreateView and then shown, hidden and filled in each onResume.
     */
    private ProgressBar progressBar;
    /**
     * Assigned in onCreateView; onResume dereferences it, so it relies on the view having been
     * created first.
     */
    private FamilyRulesViewModel viewModel;

    @Override
    public final String getTrackingName() {
        return "familyrules";
    }

    @Override
    public final String getLogTag() {
        return "FamilyRulesFragment";
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        this.viewModel = new ViewModelLocator(this).get(FamilyRulesViewModel.class);
        View localView = paramLayoutInflater.inflate(2131427519, paramViewGroup, false);
        ((ImageView) localView.findViewById(R.id.icon)).setVisibility(View.GONE);
        ((ImageView) localView.findViewById(R.id.warning_icon)).setVisibility(View.GONE);
        Object localObject = (TextView) localView.findViewById(R.id.title);
        ((TextView) localObject).setText(2131755327);
        requireContext();
        ((TextView) localObject).setTextColor(-16777216);
        // The progress is a percentage of today's limit, which is why the maximum is 100.
        progressBar = ((ProgressBar) localView.findViewById(R.id.progressBar));
        progressBar.setMax(100);
        // The progress drawable must be a LayerDrawable containing this layer id. Only that layer
        // gets the colour filter, so the other layers keep their own colours.
        localObject = ((LayerDrawable) progressBar.getProgressDrawable()).findDrawableByLayerId(16908301);
        requireContext();
        ((Drawable) localObject).setColorFilter(-10526622, PorterDuff.Mode.SRC_IN);
        final FamilyRulesFragment localFamilyRulesFragment = this;
        // Starts the parental-control flow through the view model's static launcher, using the
        // hosting activity as the context.
        localView.findViewById(R.id.btn_parental_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                FamilyRulesViewModel localFamilyRulesViewModel = localFamilyRulesFragment.viewModel;
                FamilyRulesViewModel.openParentalControl(localFamilyRulesFragment.getActivity());
            }
        });
        // Opens AlwaysAllowedAppsActivity from the hosting activity.
        localView.findViewById(R.id.btn_always_allowed_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                FamilyRulesViewModel localFamilyRulesViewModel = localFamilyRulesFragment.viewModel;
                FamilyRulesViewModel.openAlwaysAllowedApps(localFamilyRulesFragment.getActivity());
            }
        });
        UiHelper.checkTag(localView);
        return localView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only when the user has signed in to parenting and the profile is a child's; both
        // flags are read fresh on each resume.
        if (FamilyRulesViewModel.isChildProfile()) {
            // getView is the layout returned by onCreateView, so this branch assumes the view
            // still exists at resume time.
            View localView1 = getView();
            localView1.findViewById(R.id.settings_linear_layout).setVisibility(View.VISIBLE);
            localView1.findViewById(R.id.no_permission_for_parental_control_layout).setVisibility(View.GONE);
            // Remote app control counts as active only when it is enabled and consent is given.
            // The next three views share this flag and are shown or hidden together.
            boolean bool1 = viewModel.isAppControlActive();
            View localView2 = localView1.findViewById(2131230825);
            int k;
            if (bool1) {
                k = View.VISIBLE;
            } else {
                k = View.GONE;
            }
            localView2.setVisibility(k);
            localView2 = localView1.findViewById(2131231208);
            if (bool1) {
                k = View.VISIBLE;
            } else {
                k = View.GONE;
            }
            localView2.setVisibility(k);
            localView2 = localView1.findViewById(2131230824);
            if (bool1) {
                k = View.VISIBLE;
            } else {
                k = View.GONE;
            }
            localView2.setVisibility(k);
            FamilyRulesViewModel localFamilyRulesViewModel = viewModel;
            // Picks the count text: zero packages use a fixed string, and any other count is
            // formatted into a second string, for example 3 packages pass 3.
            int m = localFamilyRulesViewModel.settings.getPackageNames().size();
            String str;
            if (m == 0) {
                str = localFamilyRulesViewModel.getApplication().getString(2131755261);
            } else {
                str = localFamilyRulesViewModel.getApplication().getString(2131755260, Integer.valueOf(m));
            }
            ((TextView) localView1.findViewById(2131231570)).setText(str);
            boolean bool2 = false;
            // The allowed-apps row is clickable only when at least one package exists. Its
            // companion view becomes INVISIBLE rather than GONE, so it keeps its space in the
            // layout.
            if (viewModel.settings.getPackageNames().size() > 0) {
                bool2 = true;
            }
            localView1.findViewById(2131231208).setClickable(bool2);
            localView2 = localView1.findViewById(2131231172);
            if (bool2) {
                k = View.VISIBLE;
            } else {
                k = View.INVISIBLE;
            }
            localView2.setVisibility(k);
            TextView localTextView = (TextView) localView1.findViewById(2131231571);
            localFamilyRulesViewModel = viewModel;
            int i;
            // Chooses the status message resource. When remote control is not signed in, one
            // message is used. When it is signed in but inactive, the message depends on whether
            // schedule 2 or schedule 7 has time limits. When it is active, a message appears only
            // if limits are on and at least one package uses AllowWithTimeLimits; otherwise i
            // stays 0.
            if (!FamilyRulesViewModel.isRemoteAppControlSignedIn()) {
                i = 2131755266;
            } else if (!localFamilyRulesViewModel.isAppControlActive()) {
                if ((localFamilyRulesViewModel.settings.getSchedule(2).timeLimitsEnabled) || (localFamilyRulesViewModel.settings.getSchedule(7).timeLimitsEnabled)) {
                    i = 2131755268;
                } else {
                    i = 2131755267;
                }
            } else {
                int n = localFamilyRulesViewModel.settings.countPackagesWithPolicy(AppControlDatabase.AccessPolicy.AllowWithTimeLimits);
                if (((localFamilyRulesViewModel.settings.getSchedule(2).timeLimitsEnabled) || (localFamilyRulesViewModel.settings.getSchedule(7).timeLimitsEnabled)) && (n > 0)) {
                    i = 2131755269;
                } else {
                    i = 0;
                }
            }
            String str1;
            // A resource id of 0 means no message. It becomes an empty string, and the empty
            // string hides the status text.
            if (i != 0) {
                str1 = localFamilyRulesViewModel.getApplication().getString(i);
            } else {
                str1 = "";
            }
            if (!str1.isEmpty()) {
                localTextView.setText(str1);
                localTextView.setVisibility(View.VISIBLE);
            } else {
                localTextView.setVisibility(View.GONE);
            }
            // This view is the inverse of the three app-control views: it is visible only while
            // app control is inactive.
            localView1.findViewById(2131231218).setVisibility(bool1 ? View.GONE : View.VISIBLE);
            boolean bool4 = viewModel.settings.getSchedule(2).timeLimitsEnabled;
            View localView3 = localView1.findViewById(2131231222);
            int i1;
            // Traced by case: with schedule 2 limits on, the view is visible. With both schedules
            // off, it is also visible. It is hidden only when schedule 2 is off and schedule 7 is
            // on.
            if (!bool4) {
                localFamilyRulesViewModel = viewModel;
                if ((localFamilyRulesViewModel.settings.getSchedule(2).timeLimitsEnabled) || (localFamilyRulesViewModel.settings.getSchedule(7).timeLimitsEnabled)) {
                    i1 = View.GONE;
                } else {
                    i1 = View.VISIBLE;
                }
            } else {
                i1 = View.VISIBLE;
            }
            localView3.setVisibility(i1);
            boolean bool3 = viewModel.settings.getSchedule(7).timeLimitsEnabled;
            localView1.findViewById(2131231223).setVisibility(bool3 ? View.VISIBLE : View.GONE);
            localFamilyRulesViewModel = viewModel;
            // Today's schedule is looked up by the calendar's DAY_OF_WEEK, so bool5 reflects the
            // limits for the current day.
            Calendar localCalendar = CalendarUtils.getCalendar(localFamilyRulesViewModel.getApplication());
            boolean bool5 = localFamilyRulesViewModel.settings.getSchedule(localCalendar.get(Calendar.DAY_OF_WEEK)).timeLimitsEnabled;
            int i2;
            // The progress bar and the time-left text use the same test: today's limits are
            // enabled and the settings report that the time is not within limits.
            if (bool5 && !viewModel.settings.isWithinLimits(CalendarUtils.getCalendar(getContext()))) {
                i2 = View.VISIBLE;
            } else {
                i2 = View.GONE;
            }
            progressBar.setVisibility(i2);
            View localView4 = localView1.findViewById(2131231592);
            int i3;
            if (bool5 && !viewModel.settings.isWithinLimits(CalendarUtils.getCalendar(getContext()))) {
                i3 = View.VISIBLE;
            } else {
                i3 = View.GONE;
            }
            localView4.setVisibility(i3);
            TextView localTextView1 = (TextView) localView1.findViewById(2131231590);
            TextView localTextView2 = (TextView) localView1.findViewById(2131231593);
            localFamilyRulesViewModel = viewModel;
            // When neither schedule has time limits, the limit text is hidden and a fallback
            // string takes the label.
            if (!((localFamilyRulesViewModel.settings.getSchedule(2).timeLimitsEnabled) || (localFamilyRulesViewModel.settings.getSchedule(7).timeLimitsEnabled))) {
                localTextView1.setVisibility(View.GONE);
                localTextView2.setText(2131755290);
            } else {
                // Only schedule 2 fills this pair of views; schedule 7 writes to its own text view
                // below.
                if (bool4) {
                    localFamilyRulesViewModel = viewModel;
                    localTextView1.setText(localFamilyRulesViewModel.formatTimeLimit(localFamilyRulesViewModel.settings.getSchedule(2).dailyLimit));
                    localTextView1.setVisibility(View.VISIBLE);
                    localTextView2.setText(2131755281);
                }
                if (bool3) {
                    TextView localTextView3 = (TextView) localView1.findViewById(2131231591);
                    localFamilyRulesViewModel = viewModel;
                    localTextView3.setText(localFamilyRulesViewModel.formatTimeLimit(localFamilyRulesViewModel.settings.getSchedule(7).dailyLimit));
                }
                // Fills the time-left text and progress only for a day whose schedule has limits,
                // even when the views themselves were hidden above.
                if (bool5) {
                    TextView localTextView3 = (TextView) localView1.findViewById(2131231592);
                    localFamilyRulesViewModel = viewModel;
                    int i4 = localFamilyRulesViewModel.settings.getTimeLeft();
                    // Splits getTimeLeft milliseconds into whole hours and leftover minutes, so
                    // 3,900,000 gives 1 hour 5 minutes. Seconds are dropped, so anything under
                    // 60,000 takes the single fixed string. Minutes are omitted when zero after
                    // whole hours.
                    int i5 = (int) TimeUnit.MILLISECONDS.toHours(i4);
                    int i6 = (int) (TimeUnit.MILLISECONDS.toMinutes(i4) - TimeUnit.HOURS.toMinutes(i5));
                    Context localContext = localFamilyRulesViewModel.getApplication();
                    String str2;
                    if (i5 <= 0 && i6 <= 0) {
                        str2 = localContext.getString(2131755731);
                    } else {
                        StringBuilder localStringBuilder = new StringBuilder();
                        Resources localResources = localContext.getResources();
                        // getQuantityString chooses the plural form from the count, so 1 hour and
                        // 2 hours use different forms of the same resource.
                        if (i5 > 0) {
                            localStringBuilder.append(localResources.getQuantityString(2131623936, i5, Integer.valueOf(i5)));
                            if (i6 > 0) {
                                localStringBuilder.append(" ");
                                localStringBuilder.append(localResources.getQuantityString(2131623937, i6, Integer.valueOf(i6)));
                            }
                        } else {
                            localStringBuilder.append(localResources.getQuantityString(2131623937, i6, Integer.valueOf(i6)));
                        }
                        // The hours-and-minutes phrase is inserted into one outer string, for
                        // example "1 hour 5 minutes" for 3,900,000.
                        str2 = localContext.getString(2131755299, localStringBuilder.toString());
                    }
                    localTextView3.setText(str2);
                    localFamilyRulesViewModel = viewModel;
                    Calendar localCalendar1 = CalendarUtils.getCalendar(localFamilyRulesViewModel.getApplication());
                    double d1 = localFamilyRulesViewModel.settings.getSchedule(localCalendar1.get(Calendar.DAY_OF_WEEK)).dailyLimit;
                    // Example: a schedule limit of 7,200,000 and getTimeLeft of 1,800,000 give
                    // 25. A zero schedule limit gives 0 instead of dividing by zero.
                    double d2 = Math.min(d1, localFamilyRulesViewModel.settings.getTimeLeft());
                    // Percentage of today's limit, capped at 100
                    progressBar.setProgress(d1 > 0.0 ? (int) (d2 / d1 * 100.0) : 0);
                }
            }
            View localView5 = localView1.findViewById(R.id.daily_lock_icon);
            TextView localTextView4 = (TextView) localView1.findViewById(2131231575);
            TextView localTextView5 = (TextView) localView1.findViewById(2131231577);
            localFamilyRulesViewModel = viewModel;
            // k and i are reused here as 0/1 flags for whether schedule 2 and schedule 7 have any
            // time ranges. Their earlier meanings as visibility and resource values no longer
            // apply.
            if ((localFamilyRulesViewModel.settings.getSchedule(2).timeLimits == null) || (localFamilyRulesViewModel.settings.getSchedule(2).timeLimits.size() <= 0))
                k = 0;
            else
                k = 1;
            localView5.setVisibility(k != 0 ? View.VISIBLE : View.GONE);
            localFamilyRulesViewModel = viewModel;
            if ((localFamilyRulesViewModel.settings.getSchedule(7).timeLimits == null) || (localFamilyRulesViewModel.settings.getSchedule(7).timeLimits.size() <= 0))
                i = 0;
            else
                i = 1;
            localView1.findViewById(R.id.weekly_lock_icon).setVisibility(i != 0 ? View.VISIBLE : View.GONE);
            localFamilyRulesViewModel = viewModel;
            // True when either schedule has at least one time range, using the same null and size
            // tests as k and i.
            boolean bool6 = ((localFamilyRulesViewModel.settings.getSchedule(2).timeLimits != null) && (localFamilyRulesViewModel.settings.getSchedule(2).timeLimits.size() > 0))
                    || ((localFamilyRulesViewModel.settings.getSchedule(7).timeLimits != null) && (localFamilyRulesViewModel.settings.getSchedule(7).timeLimits.size() > 0));

            // With no time ranges, the schedule text is hidden and a fallback is shown. The daily
            // lock icon is then forced visible even though it was hidden just above.
            if (!bool6) {
                localTextView4.setVisibility(8);
                localTextView5.setText(2131755288);
                localView5.setVisibility(View.VISIBLE);
            } else {
                localTextView5.setText(2131755293);
                // formatSchedule returns null only for a missing or empty list, which the k and i
                // checks already rule out here.
                if (k != 0) {
                    localFamilyRulesViewModel = viewModel;
                    localTextView4.setText(localFamilyRulesViewModel.formatSchedule(localFamilyRulesViewModel.settings.getSchedule(2)));
                    localTextView4.setVisibility(View.VISIBLE);
                }
                if (i != 0) {
                    localFamilyRulesViewModel = viewModel;
                    String str3 = localFamilyRulesViewModel.formatSchedule(localFamilyRulesViewModel.settings.getSchedule(7));
                    ((TextView) localView1.findViewById(2131231576)).setText(str3);
                }
            }
            TextView localTextView6 = (TextView) localView1.findViewById(2131231579);
            // The status line follows isControlEnabled, which in practice returns the stored
            // category-control flag.
            if (!FamilyRulesViewModel.isControlEnabled()) {
                localTextView6.setText(2131755289);
            } else {
                localTextView6.setText(2131755275);
            }
            // The link text combines a URL with language parameters added and a second string.
            // Tapping a link opens that link's own URL from the hosting activity.
            UiHelper.setHtmlWithLinks((TextView) localView1.findViewById(2131230955),
                    getString(2131755273, new Object[]{UiHelper.appendLanguageParams(getString(2131755616)), getString(2131755631)}),
                    new UiHelper.ITextViewLinkCallback() {
                        @Override
                        public final void onLinkClick(View paramAnonymousView, URLSpan paramAnonymousURLSpan) {
                            UiHelper.openUrl(getActivity(), paramAnonymousURLSpan.getURL());
                        }
                    });
        } else {
            View localView4 = getView();
            localView4.findViewById(2131230959).setVisibility(View.GONE);
            localView4.findViewById(2131230818).setVisibility(View.VISIBLE);
            final TextView localTextView1 = (TextView) localView4.findViewById(2131231001);
            final TextView localTextView2 = (TextView) localView4.findViewById(2131231298);
            FamilyRulesViewModel localFamilyRulesViewModel1 = viewModel;
            boolean bool5;
            // bool5 is false when the user has not signed in to parenting. It is true when signed
            // in with pending changes in the settings. With no pending changes it equals the
            // category-control flag, because the literal tested is non-empty, mirroring
            // isControlEnabled.
            if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
                if (!localFamilyRulesViewModel1.settings.isDirty()) {
                    ParentalControlSettings localSettingsStore = ParentalControlSettings.getInstance();
                    FeatureFlags.getInstance();
                    if ((!"https://%1$s.safe.service.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty())
                            && (!localSettingsStore.getBoolean(ParentalControlSettings.ParentalControlKey.CATEGORY_CONTROL_ENABLED))) {
                        bool5 = false;
                    } else {
                        bool5 = true;
                    }
                } else {
                    bool5 = true;
                }
            } else {
                bool5 = false;
            }
            // When true, the second text shows a message whose link starts the switch-user flow
            // whatever URL was tapped. Otherwise the first text shows a message whose links open
            // their URLs.
            if (bool5) {
                localTextView1.setVisibility(View.GONE);
                localTextView2.setVisibility(View.VISIBLE);
                UiHelper.setHtmlWithLinks(localTextView2, getString(2131755287), new UiHelper.ITextViewLinkCallback() {
                    @Override
                    public final void onLinkClick(View paramAnonymousView, URLSpan paramAnonymousURLSpan) {
                        SafeLoginLauncher.startSafeSwitchUser(getContext());
                    }
                });
            } else {
                localTextView1.setVisibility(View.VISIBLE);
                localTextView2.setVisibility(View.GONE);
                UiHelper.setHtmlWithLinks(localTextView1, getString(2131755277, getString(2131755114),
                        UiHelper.appendLanguageParams(getString(2131755616)), getString(2131755631)), new UiHelper.ITextViewLinkCallback() {
                    @Override
                    public final void onLinkClick(View paramAnonymousView, URLSpan paramAnonymousURLSpan) {
                        UiHelper.openUrl(getActivity(), paramAnonymousURLSpan.getURL());
                    }
                });
            }
        }
    }
}
