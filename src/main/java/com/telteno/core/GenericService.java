/*
 * Fetches the time from an NTP server over UDP, but only for the get_ntp_time action and only
 * while the device is on Wi-Fi, then stores how far the system clock is from that time. Work
 * arrives through start(), which queues it under job id 1007. onHandleWork holds lock for the
 * whole exchange and uses the inProgress flag to skip a request while another is running. The
 * reply updates the shared NtpClock, and when its date passes NtpClock.isValidDate the offset is
 * written to ApplicationSettings.
 */
package com.telteno.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import app.scan.NtpClock;
import app.scan.NtpParser;
import app.scan.ProtectionStateTracker;

import androidx.core.app.JobIntentService;

import com.telteno.ms.settings.ApplicationSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class GenericService extends JobIntentService {
    /**
     * Receive timeout in milliseconds; a server that does not answer within 10 s makes receive()
     * throw, which ends the attempt silently.
     */
    private final int timeoutMs = 10000;
    private final Object lock = new Object();
    private boolean inProgress;

    /**
     * Simple wrapper for starting service with any intents.
     *
     * @param mContext current context
     * @param mIntent  the intent that service is supposed to receive
     */
    public static void start(Context mContext, Intent mIntent) {
        enqueueWork(mContext, GenericService.class, 1007, mIntent);
    }

    public GenericService() {
        this.inProgress = false;
    }

    @Override
    public final void onHandleWork(Intent intent) {
        String action = intent.getAction();
        if (!action.equals("get_ntp_time")) return;

        synchronized (this.lock) {

            // A request already running, or any network type other than Wi-Fi, ends the call
            // without touching the clock or the settings.
            if (isInProgress() || ProtectionStateTracker.getNetworkType(getApplicationContext()) != ConnectivityManager.TYPE_WIFI)
                return;

        	/* Set service as currently in progress. */
            setInProgress(true);

            final long receiveTime;
            long newOffset = 0L;
            boolean isFirstValue = false;
            DatagramSocket socket = null;
            NtpClock clock = NtpClock.getInstance(getApplicationContext());
            NtpParser parser = new NtpParser(clock);

            try {
                socket = new DatagramSocket();
                socket.setSoTimeout(timeoutMs);
                // The system properties ntp_server and ntp_port point runs on a test machine at
                // a server there.
                InetAddress address = InetAddress.getByName(System.getProperty("ntp_server", "time.example"));

                // The same 48-byte array is both the request and the reply buffer, so the reply
                // overwrites the request in place before the timestamps are read from it.
                byte[] buffer = new byte[48];
                DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, Integer.getInteger("ntp_port", 123));

	            /* Contact NTP server. */
                buffer[0] = 27;
                // Taken right before send(), this elapsed time is the local reference for the
                // round trip.
                long currentTime = SystemClock.elapsedRealtime();

                socket.send(request);
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                socket.receive(response);
                receiveTime = SystemClock.elapsedRealtime();

                long originateTime = NtpParser.readTimestamp(buffer, 32);
                long transmitTime = NtpParser.readTimestamp(buffer, 40);
                // Device elapsed time minus the time the server spent between its two timestamps;
                // e.g. sent at 1000 and received at 1080, with timestamps 5000 and 5020, gives 80
                // - 20 = 60 ms, so serverTime is 5020 + 30 = 5050.
                long roundTripTime = receiveTime - currentTime - (transmitTime - originateTime);
                long serverTime = transmitTime + (roundTripTime / 2);

                // Holding the clock's monitor keeps elapsedBase, ntpTime and the offsets
                // consistent for any other code that locks the same clock.
                synchronized (parser.clock) {
                    parser.clock.elapsedBase = receiveTime;
                    // The date adds the time elapsed since the receipt, so it tracks the present
                    // rather than the moment of the reply.
                    Date date = new Date(serverTime + (SystemClock.elapsedRealtime() - parser.clock.elapsedBase));

                    if (NtpClock.isValidDate(date)) {
                        parser.clock.ntpTime = date;
                        NtpClock.ntpOffset = NtpClock.toElapsedOffset(NtpClock.appContext, NtpClock.toWallClockOffset(date.getTime()));
                        newOffset = NtpClock.toWallClockOffset(parser.clock.getOffset() + SystemClock.elapsedRealtime());
                        isFirstValue = true;
                    } else {
                        // An invalid date clears ntpTime and leaves isFirstValue false, so nothing
                        // is written to the settings.
                        parser.clock.ntpTime = null;
                    }
                }

                if (isFirstValue) {
                    ApplicationSettings settings = ApplicationSettings.getInstance();
                    settings.put(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME, settings.serializer.serialize(newOffset, long.class));
                }
            } catch (Exception e) {
	    	    /* Do nothing. */
            } finally {
                if (socket != null) socket.close();
            }

            // This is reached after any caught Exception too, so a failed attempt does not leave
            // the flag set and block later requests.
            synchronized (this.lock) {
                setInProgress(false);
            }
        }
    }

    private synchronized void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    private synchronized boolean isInProgress() {
        return this.inProgress;
    }

}
