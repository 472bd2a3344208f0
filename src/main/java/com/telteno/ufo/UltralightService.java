/*
 * Owns the engine's lifetime. onCreate builds the ScannerService, marks it initialized and starts
 * its workers; onDestroy undoes these steps, and onBind hands the same engine to every client. A
 * receiver is registered in onCreate and removed in onDestroy; it queues each newly added package
 * while the install scan setting is on. onStartCommand delivers telemetry on its own thread and
 * returns START_STICKY.
 */
package com.telteno.ufo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import app.scan.ScannerService;
import app.scan.Settings2;
import app.scan.StopWorkThread;
import app.scan.TelemetryReport;
import app.scan.TelemetryUploader;
import app.scan.UsageTracker;

/**
 * The scan engine's service, which VirusScanManager starts (extra "extra_data_starttype") and binds
 * to reach the engine (app.scan.ScanCallback). It creates the engine (ScannerService, whose
 * workers start with it) when it is created, hands it out as its binder, keeps running once
 * started, and stops the engine's workers when it is destroyed. While it runs, a newly installed
 * app is scanned (job type 1) when the app's install scan is on (ULSETT_a1). Each start sends the
 * telemetry counted since the last delivery (UsageTracker, while ULSETT_a5 is on).
 */
public class UltralightService extends UltraLightServiceBase {
    /**
     * Created once in onCreate and never replaced; the receiver and onBind use it after that
     * point.
     */
    private ScannerService engine;

    private final BroadcastReceiver installs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Settings2.getInstance().getBoolean("ULSETT_a1") && intent.getData() != null) {
                // For the URI package:com.example.app, getSchemeSpecificPart gives
                // com.example.app, the package name that is queued.
                engine.queueScan(intent.getData().getSchemeSpecificPart());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        engine = new ScannerService(getApplicationContext(), this);
        // The static flag is raised before the workers start and lowered in onDestroy, so it is
        // true only while this service's engine exists.
        ScannerService.initialized = true;
        // The engine's workers run from the service's start; nothing else starts them.
        engine.startWorkers();
        IntentFilter added = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // PACKAGE_ADDED broadcasts carry package: URIs, so a filter without this scheme would
        // match none of them.
        added.addDataScheme("package");
        registerReceiver(installs, added);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The upload blocks, so it runs off the main thread on every start; when beginSession
        // returns null nothing is submitted.
        new Thread() {
            @Override
            public void run() {
                UsageTracker tracker = UsageTracker.getInstance(getApplicationContext());
                TelemetryReport report = tracker.beginSession();
                if (report != null) {
                    // A failed delivery keeps the counts for the next start.
                    tracker.endSession(new TelemetryUploader(getApplicationContext()).submit(report));
                }
            }
        }.start();
        // The engine keeps running between scans, so a killed service is started again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return engine;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(installs);
        if (engine != null) {
            // The workers are stopped on a new thread so that onDestroy returns without waiting
            // for them.
            new StopWorkThread(engine).start();
        }
        ScannerService.initialized = false;
        super.onDestroy();
    }
}
