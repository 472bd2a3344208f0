/*
 * Builds one lazily created tracker per process that fans each event out to on-device counting
 * and, when the build enables it, to the data pipeline. The pipeline's enabled flag starts from
 * the stored TRACKING_ALLOWED value and then follows it through the settings listener, so callers
 * only ever call trackEvent. Event 26 also stores its first argument as the referrer in a private
 * settings store before counting. The heartbeat helpers are static and work on ApplicationSettings
 * alone, independent of the instance.
 */
package com.telteno.ms.tracking;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.local.LocalStatsManager;

import java.util.HashMap;

import app.scan.MessageCallback;
import app.scan.SettingsBase;
import app.scan.ValueProvider;

/**
 * The app's tracker. Every event goes to the local statistics (LocalStatsManager) and, when the
 * data pipeline is part of this build, to the analytics service through DataPipelineTracker, which
 * sends only while the user allows tracking (ApplicationSettings TRACKING_ALLOWED). It also keeps
 * the install referrer that event 26 reports, and the time of the last heartbeat.
 */
public final class TrackingHelper implements ITrackingHelper, MessageCallback {

    /**
     * A screen part (such as a fragment) that is reported as a view of its own (event 5).
     */
    public interface ITrackableView {
        String getTrackingName();
    }

    /** Keys of the tracking settings store. */
    public enum TrackingSettingsKey implements ValueProvider {
        /** The referrer query ("utm_source=...&utm_term=...") this installation came from. */
        REFERRER(0);

        private final int code;

        TrackingSettingsKey(int code) {
            this.code = code;
        }

        @Override
        public final int getCode() {
            return code;
        }
    }

    private static final String TAG = "TrackingHelper";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TrackingHelper instance = null;

    public final SettingsBase<TrackingSettingsKey> settings;
    public final LocalStatsManager localTracker;

    /** Null when the data pipeline is not part of this build. */
    private final ITrackingHelper pipeline;

    private TrackingHelper(Context context) {
        settings = new SettingsBase<TrackingSettingsKey>(context, "tracking_settings",
                new HashMap<TrackingSettingsKey, Object>()) {
        };
        localTracker = new LocalStatsManager(context);
        // The resource flag is checked once here, so without it DataPipelineTracker is never
        // created and every pipeline call below is skipped.
        pipeline = isTrackingAvailable() ? new DataPipelineTracker(context) : null;
        if (pipeline != null) {
            ApplicationSettings appSettings = ApplicationSettings.getInstance();
            // Applies the stored choice now, since the listener registered below only reports
            // later changes.
            pipeline.setTrackingEnabled(appSettings.getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
            // Registered only when there is a pipeline to switch; without one, onSettingChanged
            // would have nothing to do.
            appSettings.addListener(this);
        }
    }

    public static synchronized TrackingHelper getInstance() {
        // Synchronized so that concurrent first calls still build a single instance, always with
        // the application context rather than any caller's.
        if (instance == null) {
            instance = new TrackingHelper(MobileSecurityApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Whether this build sends statistics to the data pipeline, so that the user can be asked to
     * allow it.
     */
    public static boolean isTrackingAvailable() {
        return MobileSecurityApplication.getAppContext().getResources().getBoolean(R.bool.data_pipeline_enabled);
    }

    /**
     * Milliseconds since the last heartbeat was saved, or -1 when there was none. A heartbeat in
     * the future (the clock was set back) counts as 0.
     */
    public static long getTimeSinceHeartBeat() {
        // Example: a stored 1000 with the clock at 5000 gives 4000; a stored 6000 with the clock
        // at 5000 gives 0; any negative stored value gives -1.
        long previous = ApplicationSettings.getInstance().getLong(ApplicationSettings.Key.PREVIOUS_HEART_BEAT);
        if (previous < 0) {
            return -1;
        }
        return Math.max(0, System.currentTimeMillis() - previous);
    }

    public static void saveHeartBeat() {
        // Stores the current device clock, which getTimeSinceHeartBeat later subtracts from.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.PREVIOUS_HEART_BEAT, System.currentTimeMillis());
    }

    /**
     * A failure inside a tracker is logged and does not reach the caller.
     */
    @Override
    public void trackEvent(int event, Object... args) {
        // The referrer is saved even while tracking is disabled, and only when the first argument
        // is a non-empty String; a later referrer overwrites an earlier one.
        if (event == 26 && args.length > 0 && args[0] instanceof String && !TextUtils.isEmpty((String) args[0])) {
            settings.setString(TrackingSettingsKey.REFERRER, (String) args[0]);
        }
        try {
            // Each tracker has its own try, so a local counting failure still lets the pipeline
            // receive the event.
            localTracker.count(event);
        } catch (RuntimeException e) {
            Log.w(TAG, "Local statistics failed for event " + event, e);
        }
        if (pipeline != null) {
            try {
                pipeline.trackEvent(event, args);
            } catch (RuntimeException e) {
                Log.w(TAG, "Tracking failed for event " + event, e);
            }
        }
    }

    @Override
    public void setTrackingEnabled(boolean enabled) {
        // Without a pipeline there is nothing to switch; local counting has no off switch.
        if (pipeline != null) {
            pipeline.setTrackingEnabled(enabled);
        }
    }

    /** Follows the user's choice in TRACKING_ALLOWED. */
    @Override
    public void onSettingChanged(Object key) {
        // Keys are compared by identity, which holds for enum constants; every other key is
        // ignored.
        if (key == ApplicationSettings.Key.TRACKING_ALLOWED) {
            setTrackingEnabled(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
        }
    }
}
