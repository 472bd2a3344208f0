/*
 * Plays an alarm tone at full media volume on request and stops itself when the alarm ends. Each
 * start intent carries a repeat count. A non-zero count plays the alarm, zero stops it, and a null
 * intent just stops the service. While playing, the service switches audio to communication mode
 * with the speakerphone on, and stopAlarm restores the saved mode and speaker state. A partial
 * wake lock held from onCreate to onDestroy keeps the CPU running. All player access goes through
 * methods synchronized on the service.
 */
package com.telteno.antitheft;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.IOException;

import app.scan.ProtectionFeature;

/**
 * Service to sound an alarm.
 * 
 * Manifest should have wake lock permission.
 * 
 */
public class SoundAlarmService extends Service {
    /**
     * Extra with the number of times to play the alarm; -1 loops, 0 stops the alarm.
     */
    private static final String NUMBER_OF_ALARM_REPETITION = "com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION";

    /**
     * Not reference counted, so the single release in onDestroy undoes the acquire however many
     * times onCreate logic ran.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * The player of the alarm sound.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Requested number of plays of the alarm; -1 loops forever.
     */
    private int repeatCount = 0;

    /**
     * Id of the latest start command received by the service, used to stop it.
     */
    private int startId = 0;

    /**
     * Mode to be restored when alarm is cleared.
     */
    private int originalAudioMode;

    /**
     * Speaker phone status to be restored when alarm is cleared.
     */
    private boolean speakerphoneWasOn;

    /**
     * Completion listener interface to handle repetitions of the alarm.
     */
    interface CompletionListener extends MediaPlayer.OnCompletionListener {
        /**
         * Reset counter of the completions before sounding the alarm.
         */
        void reset();
    }

    /**
     * Completion listener which takes care of counting the repetitions of the alarm music.
     */
    private final CompletionListener completionListener = new CompletionListener() {
        /**
         * Counter for number of completions we get.
         */
        private int completionCount;

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Get how many times we've done this.
            ++completionCount;

            // Example: with repeatCount 3, completions 1 and 2 restart the already prepared tone,
            // and completion 3 stops the alarm and the service. A player in the completed state
            // can be started again without another prepare.
            if (completionCount == repeatCount) {
                // Done with this alarm.
                stopAlarm();
            } else {
                // Play the alarm again.
                mediaPlayer.start();
            }
        }

        // Called before each non-looping play, so a new command counts its repetitions from zero.
        @Override
        public void reset() {
            completionCount = 0;
        }
    };

    /** Default constructor. */
    public SoundAlarmService() {
        // nothing
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The power service is fetched through the application singleton, not through this
        // service's own context.
        final PowerManager powerManager = (PowerManager) MobileSecurityApplication.getInstance().getSystemService(
                Context.POWER_SERVICE);

        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundAlarmService");

            wakeLock.setReferenceCounted(false);

            if (wakeLock != null && !wakeLock.isHeld()) {
                // Keep the CPU awake while the alarm sounds.
                wakeLock.acquire();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            // We are done with not going to sleep.
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Intentionally not implemented.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // START_REDELIVER_INTENT makes the system resend the last intent if the service is killed,
        // so a running alarm resumes with the same count.
        super.onStartCommand(intent, flags, startId);
        handleStartIntent(intent, startId);
        // Have the intent redelivered if the service is killed.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Takes care of handling the incoming request to turn on or off the alarm.
     * 
     * @param intent
     *            command which was received.
     * @param theStartId
     *            id of the start request.
     */
    private synchronized void handleStartIntent(final Intent intent,
                                                final int theStartId) {
        // Save the startId so we can later close the service after the alarm is ready.
        startId = theStartId;
        // A null intent means there is nothing to play, so the service stops without touching the
        // player or the audio settings.
        if (intent == null) {
            stopServiceNow();
        } else {
            // A missing extra defaults to 0 and is treated as a stop request.
            repeatCount = intent.getIntExtra(NUMBER_OF_ALARM_REPETITION, 0);
            if (repeatCount != 0) {
                playAlarm();
            } else {
                stopAlarm();
            }
        }
    }

    /**
     * Prepares the player and plays the alarm.
     * 
     */
    private synchronized void playAlarm() {
        // Read before preparePlayer creates a player. It tells whether the audio state about to be
        // saved is the device's own or one an earlier alarm already changed.
        final boolean alreadySounding = mediaPlayer != null;
        preparePlayer();
        try {
            // use the bundled alarm tone file
            try {
                final AssetManager am = getAssets();
                // finder.mp3 is chosen when either finder resource flag is true; otherwise
                // alarm.mp3 is used.
                final boolean hasFinderFeature = getResources().getBoolean(
                        ProtectionFeature.FINDER.enabledResId)
                        || getResources().getBoolean(
                        ProtectionFeature.FINDER.secondaryResId);

                final AssetFileDescriptor afd = am.openFd(hasFinderFeature ? "finder.mp3" : "alarm.mp3");
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } catch (final Exception e) {
                // Fall back to the default alarm tone.
                Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

                // If there is no default alarm tone, the default ringtone is used; any failure
                // after this point reaches the outer catch.
                if (defaultUri == null) {
                    defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }

                mediaPlayer.setDataSource(SoundAlarmService.this, defaultUri);
            }
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // Set audio to maximum volume
            final int maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // Flags of 0 set the volume without showing any volume UI or playing a sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusicVolume, 0);
            // Saving only on the first start keeps a later command from recording the alarm's own
            // communication mode and speaker state as the values to restore.
            if (!alreadySounding) {
                originalAudioMode = audioManager.getMode();
                speakerphoneWasOn = audioManager.isSpeakerphoneOn();
            }

            // Switching to communication mode with the speakerphone on routes playback to the
            // loudspeaker. stopAlarm undoes this with the saved values.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Loop continuously if configured with a -1.
            if (repeatCount == -1) {
                // With -1 the player loops and no completion listener fires, so the alarm runs
                // until a command with count 0 arrives.
                mediaPlayer.setLooping(true);
            } else {
                mediaPlayer.setLooping(false);
                // Listener to handle repetitions.
                completionListener.reset();
                mediaPlayer.setOnCompletionListener(completionListener);
            }

            // prepare is synchronous. A failure here or earlier is caught below, which stops the
            // alarm and the service.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            stopAlarm();
        }
    }

    /**
     * Method to be called when we know that the player is not going to be necessary.
     */
    private synchronized void releasePlayer() {
        // stop is called only when the player is playing. Setting the field to null afterwards
        // makes the next playAlarm build a fresh player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Make sure we have a media player.
     */
    private synchronized void preparePlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // A player that is not playing is reused as it is; only a playing one is stopped and
        // reset.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * Stop the service.
     */
    private synchronized void stopServiceNow() {
        // stopSelf with the most recent start id stops the service. handleStartIntent always
        // stores the latest id, so this matches the last command received.
        stopSelf(startId);
    }

    /**
     * Stop the alarm, and stop the service.
     */
    private synchronized void stopAlarm() {
        releasePlayer();
        try {
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // These are the values saved on the first start of the current alarm. If no alarm has
            // played since the service was created, the field defaults are used.
            audioManager.setMode(originalAudioMode);
            audioManager.setSpeakerphoneOn(speakerphoneWasOn);
        } catch (final NullPointerException e) {
            // getSystemService might return null.
        }
        // Stops the service on every path, including after a playback failure, so the wake lock is
        // released in onDestroy.
        stopServiceNow();
    }
}
