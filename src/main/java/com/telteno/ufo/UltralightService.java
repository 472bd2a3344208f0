package com.telteno.ufo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The scan engine's service, which VirusScanManager starts (extra "extra_data_starttype") and binds
 * to reach the engine (app.scan.ScanCallback). Only the class is written here: the engine itself
 * (its binder, a ScanCallback.ScanServiceStub, and its start handling) is written with the
 * rest of com.telteno.ufo. Until then the service offers no binder, so a bind does not connect.
 */
public class UltralightService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
