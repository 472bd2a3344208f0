/*
 * Keeps one shared receiver for user-present broadcasts and, on each one, starts RemoteATService
 * with a USER_PRESENT action. The static register and unregister methods create the shared
 * instance on demand and use its registered flag, so repeated calls neither register twice nor
 * unregister a receiver that was never registered. The service start is skipped while no update
 * date is recorded and the boot receiver component is enabled.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.telteno.core.OnBootReceiver;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Date;

/**
 * Receives {@link Intent#ACTION_USER_PRESENT} events. For example when the user unlocks the phone.
 *
 * Intercepts earliest possible opportunity to open the RemoteAT connection.
 *
 */
public final class UserPresentReceiver extends BroadcastReceiver {

  /* member fields */

  /** Instance of this singleton class. **/
  private static UserPresentReceiver instance = null;

  /** True if this receiver is currently registered to the system. */
  private boolean registered = false;

  /**
   * The registered flag is set only after registerReceiver returns, so a failing call leaves the
   * receiver marked as unregistered.
   */
  public static void register(Context context) {

    if (instance == null) {
      instance = new UserPresentReceiver();
    }

    if (!instance.registered) {
      IntentFilter f = new IntentFilter(Intent.ACTION_USER_PRESENT);

      if (instance == null) {
        instance = new UserPresentReceiver();
      }
      context.registerReceiver(instance, f);

      if (instance == null) {
        instance = new UserPresentReceiver();
      }
      instance.registered = true;
    }
  }

  /**
   * Does nothing unless an earlier register succeeded; the flag is cleared only after
   * unregisterReceiver returns.
   */
  public static void unregister(Context context) {

    if (instance == null) {
      instance = new UserPresentReceiver();
    }

    if (instance.registered) {

      if (instance == null) {
        instance = new UserPresentReceiver();
      }
      context.unregisterReceiver(instance);

      if (instance == null) {
        instance = new UserPresentReceiver();
      }
      instance.registered = false;
    }
  }

  @Override
  public final void onReceive(Context context, Intent intent) {

    // Nothing to do when no update has happened yet and the boot receiver is enabled.
    MobileSecurityApplication app = (MobileSecurityApplication) MobileSecurityApplication.getInstance();
    // A null date and the epoch date both count as never updated.
    Date lastUpdate = ApplicationSettings.getInstance().getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
    boolean guard1 = lastUpdate == null || ApplicationSettings.EPOCH_DATE.equals(lastUpdate);
    boolean guard2 = false;
    if (guard1) {
      ComponentName c = new ComponentName(app, OnBootReceiver.class);
      PackageManager pm = app.getPackageManager();
      // A default state is resolved to enabled or disabled through NrsQueryHandler, so guard2
      // holds only for an explicit or resolved enabled state.
      int setting = pm.getComponentEnabledSetting(c);
      if (setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
        if (NrsQueryHandler.isComponentEnabled(app, pm, c)) {
          setting = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
          setting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
      }
      guard2 = (PackageManager.COMPONENT_ENABLED_STATE_ENABLED == setting);
    }

    // Example: with no update yet and the boot receiver enabled, the start is skipped; after a
    // real update, the service starts on every user-present intent.
    if (!(guard1 && guard2)) {
      if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
        Intent startIntent = new Intent(context, RemoteATService.class);
        startIntent.setAction("com.telteno.ms.remote.at.USER_PRESENT");
        context.startService(startIntent);
      }
    }
  }
}
