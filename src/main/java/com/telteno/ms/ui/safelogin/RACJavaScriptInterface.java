/*
 * Supplies installed-app data to JavaScript running in a WebView. The constructor takes a snapshot
 * of the installed packages. On a single background thread it builds a JSON object keyed by
 * package hash, leaving out this app's own package, and posts it to the handler, which stores it
 * for getAppInfo. getAppIcon queues a lookup on the same thread, and the handler passes the
 * resulting icon data URI, or null, to the callback. Because the executor runs tasks in order, any
 * icon request is served after the JSON build. getAppInfo returns null until the handler has
 * processed the JSON message.
 */
package com.telteno.ms.ui.safelogin;

import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonObject;

import app.scan.ResultCallback;
import app.scan.AppControlDatabase;
import app.scan.AppInfo;
import app.scan.ProtectionManager;

class RACJavaScriptInterface implements Handler.Callback {
    private Handler handler;
    ResultCallback<AppIconResponseData> callback;
    private PackageInfoProvider packageInfoProvider;
    private String appInfoJson;
    ExecutorService executor;

    RACJavaScriptInterface(ResultCallback<AppIconResponseData> callback) {
        // Bound to the constructing thread's looper, so the stored JSON and icon results are
        // delivered on that thread.
        this.handler = new Handler(this);
        this.callback = callback;
        AppControlDatabase appCtrlDb = ProtectionManager.getInstance().getSyncManager();
        this.packageInfoProvider = new PackageInfoProvider(appCtrlDb.getInstalledPackages());
        // A single thread keeps the JSON build and the icon lookups in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        final RACJavaScriptInterface self = this;
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                PackageInfoProvider provider = self.packageInfoProvider;
                String ignoredPkg = MobileSecurityApplication.getInstance().getPackageName();
                JsonObject map = new JsonObject();
                for (Map.Entry<String, AppInfo> info : provider.packageInfos.entrySet()) {
                    if (!info.getKey().equals(ignoredPkg)) {
                        AppInfo appInfo = info.getValue();
                        map.add(appInfo.packageHash, appInfo.toMessage());
                    }
                }
                final String json = map.toString();
                // Code 667 carries the finished JSON string to handleMessage.
                self.handler.sendMessage(Message.obtain(self.handler, 667, json));
            }
        });
    }

    /**
     * JavaScript calls this from a WebView bridge thread. The work is handed to the executor, and
     * the answer comes back later through the callback, not as a return value.
     */
    @JavascriptInterface
    public void getAppIcon(final String packageName, final String label) {
        if (this.executor != null) {
            final RACJavaScriptInterface self = this;
            final ExecutorService e = this.executor;

            e.submit(new Runnable() {
                @Override
                public void run() {
                    PackageInfoProvider provider = self.packageInfoProvider;
                    AppInfo appInfo = provider.packageInfos.get(packageName);
                    // An unknown package still produces a response, with a null icon, so the
                    // caller always hears back.
                    String iconAsDataUri = (appInfo != null) ? appInfo.getIconDataUri() : null;
                    AppIconResponseData respData = new AppIconResponseData(packageName, label, iconAsDataUri);
                    self.handler.sendMessage(Message.obtain(self.handler, 666, respData));
                }
            });
        }
    }

    @JavascriptInterface
    public String getAppInfo() {
        // The value is written on the handler's thread, so a call made before message 667 is
        // handled returns null.
        return this.appInfoJson;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch(msg.what) {
            // 666 is an icon response for the callback; 667 is the JSON snapshot.
            case 666:
                if (callback != null)
                    callback.onResult((AppIconResponseData)msg.obj);
                handled = true;
                break;
            case 667:
                this.appInfoJson = (String)msg.obj;
                handled = true;
                break;
        }

        return handled;
    }
}
