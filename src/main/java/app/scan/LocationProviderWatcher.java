package app.scan;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.R;

import java.util.EnumSet;

/**
 * If location feature is on and location setting is off, the user is notified about it.
 *
 */
public final class LocationProviderWatcher {

  /**
   * Observer class to listen to location setting change
   *
   */
  final class LocationSettingObserver extends ContentObserver {
    public LocationSettingObserver() {
      super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);

      boolean isLocationFeatureEnabled = false;

      ProtectionFeature location = ProtectionFeature.FINDER;

      // The feature is available when either of its flag resources is set.
      if (context.getResources().getBoolean(location.enabledResId)
          || context.getResources().getBoolean(location.secondaryResId)) {
        // check if anti theft feature is active
        isLocationFeatureEnabled = location.isActive(context);
        if (isLocationFeatureEnabled) {
          EnumSet<AntiTheftSettings.Command> enabledCommands =
              AntiTheftManager.getInstance().getCommands().getEnabledCommands();
          isLocationFeatureEnabled = enabledCommands.contains(AntiTheftSettings.Command.COMMAND_LOCATE);
        }
      }

      String notificationMessage = null;

      if (isLocationFeatureEnabled) {
        // The message exists only when finder is active and LOCATE is enabled. Otherwise nothing
        // below runs.
        notificationMessage = context.getString(2131755351, "Security", "Finder");
      }

      if (!TextUtils.isEmpty(notificationMessage)) {

        // -29 is the id of the location provider notification.
        AntiTheftManager antiTheftManager = AntiTheftManager.getInstance();
        // When this check passes, any shown notification is cancelled rather than shown again.
        if (new R.aux(antiTheftManager.context).isLocationEnabled()) {
          notifier.notificationManager.cancel(-29);
        } else {
          notifier.show(-29, notificationMessage);
        }

        // Schedule an update after the location setting change
        UpdateScheduler.getInstance().schedule(15000L);

        // Notify listeners about the location setting change.
        Intent intent = new Intent("BROADCAST_LOCATION_SETTINGS_CHANGED");
        context.sendBroadcast(intent);
      }
    }
  }

  /**
   * Singleton instance of LocationProviderWatcher.
   */
  private static LocationProviderWatcher instance;

  /**
   * Context to use in class methods
   */
  final Context context;

  /**
   * NotificationManagerHelper instance for showing notification.
   */
  NotificationManagerHelper notifier;

  /** Used to observe global location settings. */
  private ContentObserver observer = null;

  /**
   * Singleton pattern: Restrict access to constructor.
   *
   * @param context
   *          the Context to store internally
   */
  private LocationProviderWatcher(Context context) {
    this.context = context;
    notifier = new NotificationManagerHelper(this.context);
  }

  public static synchronized LocationProviderWatcher getInstance(Context context) {
    if (instance == null) {
      instance = new LocationProviderWatcher(context);
    }

    return instance;
  }

  /**
   * Starts watching the location provider setting.
   */
  public void register() {
    // Registers at most once. The observer field also serves as the registered flag.
    if (observer == null) {
      ContentResolver contentProviderSettings = context.getContentResolver();
      observer = new LocationSettingObserver();
      // A failure to register is ignored, but observer stays set. Later register calls then do
      // nothing, and unregister will still call unregisterContentObserver with it.
      try {
        contentProviderSettings.registerContentObserver(
            Uri.withAppendedPath(Settings.Secure.CONTENT_URI, Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
            true, observer);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Removes watching
   */
  public void unregister() {
    if (observer != null) {
      context.getContentResolver().unregisterContentObserver(observer);
      // Unregistering also cancels the location notification, so none is left behind once watching
      // stops.
      notifier.notificationManager.cancel(-29);
      observer = null;
    }
  }
}
