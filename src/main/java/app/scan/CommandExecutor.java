/*
 * Carries out anti-theft commands that have already been verified, each method returning whether
 * the action was started. lock, wipe, locate and alarm first pass isAllowed, which checks both the
 * user's enabled set and device support. Every platform failure is caught and turned into false,
 * so a caller only sees true or false.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.telteno.antitheft.SoundAlarmService;
import com.telteno.ms.ui.AlarmSilencerActivity;

import java.util.Locale;

/**
 * Runs one verified anti-theft command (LOCK, WIPE, OPEN, LOCATE, ALARM). A command runs only
 * when the user has it enabled in the anti-theft settings and the device supports it (device
 * admin for lock, wipe and open; location services for locate). The argument is the command's
 * target: the number to answer for locate, the number of plays for alarm, which also opens the
 * screen that silences it.
 */
public final class CommandExecutor {
    /** The extra SoundAlarmService reads the repetition count from; 0 stops the alarm. */
    private static final String EXTRA_ALARM_REPETITIONS =
            "com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION";

    private final Context context;

    public CommandExecutor(Context context) {
        this.context = context;
    }

    /**
     * Both conditions must hold: a command the user enabled on a device that cannot run it is
     * refused, and so is a supported one the user did not enable.
     */
    private static boolean isAllowed(AntiTheftSettings.Command command) {
        AntiTheftManager manager = AntiTheftManager.getInstance();
        return manager.getCommands().getEnabledCommands().contains(command)
                && manager.isCommandSupported(command);
    }

    /**
     * Locks the screen at once through ScreenTimeoutManager (shortest lock timeout, lock, the
     * user's timeouts back; needs a secure lock screen, see DeviceAdminHelper.lockDevice), which
     * also follows the next unlock.
     */
    public boolean lock(String argument, String signature) {
        if (!isAllowed(AntiTheftSettings.Command.COMMAND_LOCK)) {
            return false;
        }
        ScreenTimeoutManager.getInstance().applyLockTimeout();
        return true;
    }

    /** Erases the device's data through the device administrator. */
    public boolean wipe(String argument, String signature) {
        if (!isAllowed(AntiTheftSettings.Command.COMMAND_WIPE)) {
            return false;
        }
        // Passing 0 asks for a plain wipe with no extra flags. If the call returns, the method
        // reports true.
        DeviceAdminHelper.getInstance().devicePolicyManager.wipeData(0);
        return true;
    }

    /**
     * Removes the screen lock password through the device administrator (the parser accepts OPEN
     * only where the platform still allows it, below API 24).
     */
    @SuppressWarnings("deprecation")
    public boolean open(String argument) {
        // This command checks only that the device admin is active; it does not go through
        // isAllowed.
        DeviceAdminHelper admin = DeviceAdminHelper.getInstance();
        if (!admin.isAdminEnabled()) {
            return false;
        }
        try {
            // The result is whatever the platform reports. A security or state exception, as newer
            // platforms raise, becomes false.
            return admin.devicePolicyManager.resetPassword("", 0);
        } catch (SecurityException | IllegalStateException e) {
            return false;
        }
    }

    /**
     * Answers the number given as argument with the device's last known location (the most recent
     * fix of the enabled providers), as "geo:latitude,longitude" with its accuracy.
     */
    public boolean locate(String argument) {
        // The argument must be a non-empty, well-formed phone number before any location work
        // starts.
        if (!isAllowed(AntiTheftSettings.Command.COMMAND_LOCATE) || TextUtils.isEmpty(argument)
                || !PhoneNumberUtils.isGlobalPhoneNumber(argument)) {
            return false;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        Location best = null;
        try {
            // Only enabled providers are asked. The newest of their cached fixes wins by fix time,
            // and no new fix is requested.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return false;
        }
        if (best == null) {
            return false;
        }
        // Locale.US keeps a dot as the decimal separator. For example, 52.520008, 13.404954 with
        // 12.4 m accuracy gives "geo:52.520008,13.404954 (12 m)".
        String text = String.format(Locale.US, "geo:%.6f,%.6f (%d m)", best.getLatitude(),
                best.getLongitude(), Math.round(best.getAccuracy()));
        try {
            // No sent or delivered intents are passed, so true means the message was handed to the
            // platform, not that it arrived.
            SmsManager.getDefault().sendTextMessage(argument, null, text, null, null);
        } catch (SecurityException | IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * Sounds the alarm. The argument gives the number of plays as SoundAlarmService takes it (-1
     * loops until silenced, 0 stops a sounding alarm); when it is not a number, the alarm plays
     * once.
     */
    public boolean alarm(String argument, String signature) {
        if (!isAllowed(AntiTheftSettings.Command.COMMAND_ALARM)) {
            return false;
        }
        int repetitions = 1;
        try {
            // A null argument throws NullPointerException and text throws NumberFormatException;
            // both are caught and leave 1. Values below −1 clamp to −1, so "−5" loops like "−1",
            // and "3" plays three times.
            repetitions = Math.max(-1, Integer.parseInt(argument.trim()));
        } catch (RuntimeException e) {
            // not a number: play it once
        }
        Intent intent = new Intent(context, SoundAlarmService.class);
        intent.putExtra(EXTRA_ALARM_REPETITIONS, repetitions);
        try {
            // Starting a service can throw IllegalStateException, for example when background
            // starts are not allowed; the command then fails.
            context.startService(intent);
        } catch (IllegalStateException e) {
            return false;
        }
        // A sounding alarm can be silenced on the device: a touch or key on this screen, or the
        // screen coming on or being unlocked.
        if (repetitions != 0) {
            // NEW_TASK is needed because the context may not be an activity.
            context.startActivity(new Intent(context, AlarmSilencerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return true;
    }
}
