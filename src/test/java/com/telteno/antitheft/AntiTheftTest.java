/*
 * Drives the anti-theft features from end to end. Setup gives the device a signing key, a trial
 * licence and running protection with the alarm command on. Tests then deliver commands as signed
 * SMS, system broadcasts, administrator callbacks or taps on the Finder page. Results are read
 * from what was started, from the audio, keyguard, device policy, location, SMS and notification
 * services, and from AntiTheftSettings. nextStarted and remoteCheck search the started-service
 * queue and consume everything they pass over, so the order of checks matters.
 */
package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Telephony;
import android.view.MotionEvent;

import com.telteno.common.Hmac;
import com.telteno.ms.AppState;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.AlarmSilencerActivity;

import app.scan.AntiTheftSettings;
import app.scan.ByteEncoder;
import app.scan.ProtectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class AntiTheftTest {
    /**
     * This is the key stored at setup. signed() derives every command's HMAC from it, so changing
     * it changes every signature.
     */
    private static final String KEY = "signing-key-of-this-device";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        AppState.restartScreens();
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        // activation hands the device its command signing key
        FsmsUpdateInformation.getInstance(context).put(FsmsUpdateInformation.Field.SIGNING_KEY, KEY);
        ProtectionManager.getInstance().startProtection(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the alarm command is on after setup; tests of the other commands switch theirs on
        // first.
        AntiTheftSettings.getInstance().setCommandEnabled(EnumSet.of(AntiTheftSettings.Command.COMMAND_ALARM), true);
    }

    @After
    public void clearLicence() {
        AppState.clearLicence();
    }

    /** A command as the web portal signs it. */
    private static String signed(String command, String argument) {
        // The signed text is COMMAND#ARGUMENT#, for example ALRM#3#, followed by the encoded HMAC
        // of that text keyed with the encoded KEY. Altering any character before the signature
        // makes verification fail.
        String text = command + "#" + argument + "#";
        return text + ByteEncoder.encode(Hmac.calculate(ByteEncoder.encode(KEY), text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Delivers a text message as the phone does (one SMS-DELIVER PDU, UCS-2 text). */
    private void receiveSms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The text is encoded as UTF-16BE, and its byte length is cast into the header's last
        // byte. The body therefore has to stay under 256 bytes, which is at most 127 characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The fixed header bytes come before the user-data length; only that final length byte
        // depends on the text.
        pdu.writeBytes(new byte[] {0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x05, 0x01, (byte) 0xF0, 0x00, 0x08,
                0x62, 0x21, 0x41, 0x11, 0x00, 0x00, 0x00, (byte) body.length});
        pdu.writeBytes(body);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
        context.sendBroadcast(sms);
        // The looper is idled so the SMS receiver has handled the message before the test inspects
        // what it started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> component) {
        Intent next;
        // Pops started-service intents until one targets the component and returns it, or returns
        // null once the queue is empty. Skipped intents are consumed, so a later call cannot see
        // them.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !component.getName().equals(next.getComponent().getClassName())) {
        }
        return next;
    }

    /** Whether the remote anti-theft service was started with the action. */
    private boolean remoteCheck(String action) {
        Intent remote;
        // Keeps taking RemoteATService starts until one has the wanted action, and returns false
        // once none are left.
        do {
            remote = nextStarted(com.telteno.ms.antitheft.RemoteATService.class);
        } while (remote != null && !action.equals(remote.getAction()));
        return remote != null;
    }

    @Test
    public void aSignedAlarmCommandSoundsTheAlarmUntilTheSilencerIsTouched() {
        // Every media source reports a 1000 ms duration and no preparation delay, so the alarm's
        // MediaPlayer can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Text in front of the signed command is tolerated. The argument 3 becomes the repetition
        // extra checked below.
        receiveSms("Find my phone: " + signed("ALRM", "3"));
        Intent alarm = nextStarted(SoundAlarmService.class);
        assertEquals(3, alarm.getIntExtra("com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", 0));
        // Runs the alarm service with the intent the SMS handling produced.
        Robolectric.buildService(SoundAlarmService.class, alarm).create().startCommand(0, 1);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starting the alarm raises the music stream to its maximum volume and switches audio to
        // in-communication mode.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // the silencer screen opens with the alarm; a touch tells the service to stop
        Intent silencer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmSilencerActivity.class.getName(), silencer.getComponent().getClassName());
        AlarmSilencerActivity screen = Robolectric.buildActivity(AlarmSilencerActivity.class, silencer).setup().get();
        // One ACTION_DOWN is enough. The silencer then starts SoundAlarmService again with 0
        // repetitions. The -5 default makes the check fail if the extra is missing.
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(0, nextStarted(SoundAlarmService.class)
                .getIntExtra("com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", -5));
    }

    @Test
    public void aCommandWithAWrongSignatureOrThatIsOffIsRefused() {
        // The argument changes from 3 to 9, but the signature still covers ALRM#3#, so
        // verification fails and no alarm service starts.
        receiveSms(signed("ALRM", "3").replace("ALRM#3#", "ALRM#9#"));
        assertNull(nextStarted(SoundAlarmService.class));
        AntiTheftSettings.getInstance().setCommandEnabled(EnumSet.of(AntiTheftSettings.Command.COMMAND_ALARM), false);
        // Once the alarm command is switched off, even a correctly signed alarm is refused.
        receiveSms(signed("ALRM", "3"));
        assertNull(nextStarted(SoundAlarmService.class));
    }

    @Test
    public void theResetScreenClearsTheMasterPasswordAndTurnsRemoteAntiTheftBackOn() {
        com.telteno.ms.settings.FSMSPasswordUtility.setMasterPassword("2468", null);
        assertTrue(com.telteno.ms.settings.FSMSPasswordUtility.hasMasterPassword());
        AntiTheftSettings.getInstance().put(AntiTheftSettings.SettingKey.ENABLE_REMOTE_ANTITHEFT, false);
        // Running the reset activity through setup alone makes both changes, with no user
        // interaction.
        Robolectric.buildActivity(AntitheftResetActivity.class).setup();
        assertTrue(!com.telteno.ms.settings.FSMSPasswordUtility.hasMasterPassword());
        assertTrue(AntiTheftSettings.getInstance().isRemoteAntitheftEnabled());
    }

    @Test
    public void aSignedLockCommandLocksASecuredDeviceUnderTheAdministrator() {
        AntiTheftSettings.getInstance().setCommandEnabled(EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCK), true);
        android.app.admin.DevicePolicyManager policy = (android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // without the device administrator nothing happens
        shadowOf(keyguard).setIsDeviceSecure(true);
        // The lock screen is secure but no administrator is active yet, so the lock command leaves
        // the device unlocked.
        receiveSms(signed("LOCK", "x"));
        assertTrue(!keyguard.isKeyguardLocked());

        // With the receiver as the active administrator, the same signed command now locks the
        // device.
        shadowOf(policy).setActiveAdmin(new android.content.ComponentName(context, com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver.class));
        receiveSms(signed("LOCK", "x"));
        assertTrue(keyguard.isKeyguardLocked());
        // once the app has updated, the next unlock reaches the remote anti-theft service
        com.telteno.ms.settings.ApplicationSettings.getInstance().put(com.telteno.ms.settings.ApplicationSettings.Key.LAST_UPDATE_DATE, new java.util.Date());
        // remoteCheck skips any other service starts and looks for a RemoteATService start
        // carrying the USER_PRESENT action.
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(remoteCheck("com.telteno.ms.remote.at.USER_PRESENT"));
    }

    @Test
    public void aSecondLockBeforeTheDeviceLocksKeepsTheUsersLockTimeout() {
        AntiTheftSettings.getInstance().setCommandEnabled(EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCK), true);
        android.app.admin.DevicePolicyManager policy = (android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        android.content.ComponentName admin = new android.content.ComponentName(context, com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver.class);
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(policy).setActiveAdmin(admin);
        // The user's own lock timeout of 60000 ms is set before any lock runs.
        policy.setMaximumTimeToLock(admin, 60000);
        // two lock commands arrive before the first has locked the device
        app.scan.ScreenTimeoutManager.getInstance().applyLockTimeout();
        app.scan.ScreenTimeoutManager.getInstance().applyLockTimeout();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyguard.isKeyguardLocked());
        assertEquals(60000, policy.getMaximumTimeToLock(admin));
    }

    @Test
    public void aSignedLocateCommandAnswersWithTheLastKnownLocation() {
        AntiTheftSettings.getInstance().setCommandEnabled(EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCATE), true);
        android.location.LocationManager locations = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location is on, GPS is enabled and a fix is simulated, so a last known GPS location
        // exists before the command arrives.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.1699);
        fix.setLongitude(24.9384);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // The LOCA argument is the number the answer is sent back to.
        receiveSms(signed("LOCA", "+15550100"));
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams answer =
                shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550100", answer.getDestinationAddress());
        // The answer gives latitude and longitude with six decimals and the accuracy in whole
        // meters, so an accuracy of 12 appears as (12 m).
        assertEquals("geo:60.169900,24.938400 (12 m)", answer.getText());
    }

    @Test
    public void theLocationWatcherNotifiesWhileLocationIsOffAndLocateIsOn() {
        AntiTheftSettings.getInstance().setCommandEnabled(EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCATE), true);
        android.location.LocationManager locations = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        android.app.NotificationManager notifications = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.net.Uri setting = android.net.Uri.withAppendedPath(android.provider.Settings.Secure.CONTENT_URI,
                android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // the user turns location off, and the system tells the setting's observers
        shadowOf(locations).setLocationEnabled(false);
        // notifyChange on this secure-settings URI is what reaches the watcher's observer. The on
        // or off state itself is read from LocationManager.
        context.getContentResolver().notifyChange(setting, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Notification -29 is present while location is off with locate on, and it is cancelled
        // once location is back on.
        assertTrue(shadowOf(notifications).getNotification(-29) != null);

        shadowOf(locations).setLocationEnabled(true);
        context.getContentResolver().notifyChange(setting, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(-29));
    }

    /** The main screen on the Finder page, all commands off. */
    private com.telteno.ms.ui.MainActivity openFinderPage() {
        // Every command is switched off so each switch test starts from the same state.
        AntiTheftSettings.getInstance().setCommandEnabled(EnumSet.allOf(AntiTheftSettings.Command.class), false);
        com.telteno.ms.settings.ApplicationSettings.getInstance().put(com.telteno.ms.settings.ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);
        Intent page = new Intent(context, com.telteno.ms.ui.MainActivity.class)
                .putExtra("pagetype", com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType.FINDER.ordinal());
        com.telteno.ms.ui.MainActivity main = Robolectric.buildActivity(com.telteno.ms.ui.MainActivity.class, page).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void tap(android.app.Activity screen, int id) {
        // Searches the activity's whole view tree from its decor view.
        tap(screen.getWindow().getDecorView(), id);
    }

    private static void enterCode(androidx.fragment.app.FragmentManager dialogs, String code) {
        // The code dialog is found by its fragment tag, settings change. requireView throws if the
        // dialog has no view yet.
        android.view.View dialog = dialogs.findFragmentByTag("settings change").requireView();
        ((android.widget.EditText) dialog.findViewById(com.telteno.ms.R.id.et_security_code)).setText(code);
        tap(dialog, com.telteno.ms.R.id.btn_ok);
    }

    private static void tap(android.view.View parent, int id) {
        // performClick runs the click listener directly, and idling lets any work it posted finish
        // before settings are read.
        parent.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFinderPagesSwitchesTurnTheCommandsOnAndOff() {
        com.telteno.ms.ui.MainActivity main = openFinderPage();
        // the alarm switch
        tap(main, 2131231066);
        assertTrue(AntiTheftSettings.getInstance().getEnabledCommands().contains(AntiTheftSettings.Command.COMMAND_ALARM));
        // A second tap on the same switch turns the command off again.
        tap(main, 2131231066);
        assertTrue(!AntiTheftSettings.getInstance().getEnabledCommands().contains(AntiTheftSettings.Command.COMMAND_ALARM));

        // lock and wipe need the device administrator: the setup wizard opens first
        tap(main, 2131231073);
        // The wizard is started for a result, so it is read from the activity's started-for-result
        // queue and not from the application's.
        assertEquals(com.telteno.ms.ui.AntiTheftSettingUpActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void withFinderOnAMountedCardChecksTheRemoteChannel() {
        // protection's start switched Finder on, and with it the card receiver
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(
                new android.content.ComponentName(context, com.telteno.antitheft.receiver.OnSdCardMountedReceiver.class)));

        // what started before the card was mounted
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        // the system delivers the mount to the enabled receiver
        new com.telteno.antitheft.receiver.OnSdCardMountedReceiver().onReceive(context,
                new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.parse("file:///storage/card")));
        // The queue was drained before the mount, so a CHECK start found here can only come from
        // the mount receiver.
        assertTrue(remoteCheck("com.telteno.ms.remote.at.CHECK"));
    }

    @Test
    public void theLocateSwitchAsksForLocationServicesAndTurnsOnOnceTheyAreOn() {
        // The location and notification permissions are granted, so the only thing holding the
        // switch back is location services being off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        android.location.LocationManager locations = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(false);
        com.telteno.ms.ui.MainActivity main = openFinderPage();
        // the locate switch: location is off, so the app asks for it first
        tap(main, 2131231071);
        androidx.fragment.app.DialogFragment ask = (androidx.fragment.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentById(com.telteno.ms.R.id.contentView)
                        .getChildFragmentManager().findFragmentByTag("enable.location.services");
        // Proceeding in the dialog opens the system location settings for a result, and the
        // command stays off until that result comes back.
        ask.requireView().findViewById(com.telteno.ms.R.id.btn_proceed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertTrue(!AntiTheftSettings.getInstance().getEnabledCommands().contains(AntiTheftSettings.Command.COMMAND_LOCATE));

        // the user turns location on in the settings and comes back
        shadowOf(locations).setLocationEnabled(true);
        // Delivering the settings result once location is on lets the page switch the command on.
        shadowOf(main).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AntiTheftSettings.getInstance().getEnabledCommands().contains(AntiTheftSettings.Command.COMMAND_LOCATE));
    }

    @Test
    public void underParentalControlTurningACommandOffTakesTheSecurityCode() {
        // parental control in force: its setting, the administrator and the security code
        com.telteno.parentalcontrol.ParentalControlSettings.getInstance().setParentalControlEnabled(true);
        shadowOf((android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(
                new android.content.ComponentName(context, com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver.class));
        // This is the code the dialog must match before it turns a command off.
        com.telteno.ms.settings.FSMSPasswordUtility.setMasterPassword("2468", null);
        com.telteno.ms.ui.MainActivity main = openFinderPage();
        // turning on takes no code, turning off does
        tap(main, 2131231066);
        assertTrue(AntiTheftSettings.getInstance().getEnabledCommands().contains(AntiTheftSettings.Command.COMMAND_ALARM));
        tap(main, 2131231066);
        androidx.fragment.app.FragmentManager dialogs = main.getSupportFragmentManager()
                .findFragmentById(com.telteno.ms.R.id.contentView).getChildFragmentManager();
        // a wrong code leaves the command on
        enterCode(dialogs, "1357");
        assertTrue(AntiTheftSettings.getInstance().getEnabledCommands().contains(AntiTheftSettings.Command.COMMAND_ALARM));

        // The wrong code left the command on, so the switch is tapped again to bring the dialog
        // back.
        tap(main, 2131231066);
        enterCode(dialogs, "2468");
        assertTrue(!AntiTheftSettings.getInstance().getEnabledCommands().contains(AntiTheftSettings.Command.COMMAND_ALARM));
    }

    @Test
    public void removingTheScreenLockWhileLockIsOnAsksForANewOne() {
        AntiTheftSettings.getInstance().setCommandEnabled(EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCK), true);
        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver admin = new com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver();
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf((android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(
                new android.content.ComponentName(context, com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver.class));
        // the system tells the administrator it was enabled, then that the password changed
        admin.onEnabled(context, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(keyguard).setIsDeviceSecure(false);
        // With lock on and the screen lock now removed, the password-changed callback starts the
        // notice activity with the notification type checked below.
        admin.onPasswordChanged(context, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(50001, notice.getIntExtra("extra_setting_notification_type", 0));
        com.telteno.ms.ui.SettingChangedNotificationActivity screen =
                Robolectric.buildActivity(com.telteno.ms.ui.SettingChangedNotificationActivity.class, notice).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Setting up the notice activity shows its dialog fragment under the tag
        // settingchanged.screenlock.dialog.
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("settingchanged.screenlock.dialog") != null);
    }
}
