package com.telteno.ms.engine;

import android.app.Application;
import android.content.Context;

/**
 * The application named in the manifest; it gives the app's context to the code that has none.
 */
public class MobileSecurityApplication extends Application {
    private static MobileSecurityApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MobileSecurityApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
