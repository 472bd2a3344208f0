// Stand-in (not the real service): the app store's install-referrer service, which tests bind in place of the store's.
package local;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.Shadows;

/**
 * Stand-in for the store's install-referrer service: it answers every request with the referrer
 * the test installed the app with. {@link #install} puts a store that has the service on the
 * device and binds this stand-in in its place.
 */
public final class ReferrerService extends IGetInstallReferrerService.Stub {
    private static final String STORE = "com.android.vending";

    private final String referrer;

    private ReferrerService(String referrer) {
        this.referrer = referrer;
    }

    public static void install(Context context, String referrer) {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.versionCode = 80837300;
        Shadows.shadowOf(context.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ServiceInfo info = new ServiceInfo();
        info.packageName = STORE;
        info.name = service.getClassName();
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateService(info);
        Shadows.shadowOf(context.getPackageManager()).addIntentFilterForService(service,
                new android.content.IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        Shadows.shadowOf((android.app.Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(
                        new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service),
                        service, new ReferrerService(referrer));
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle reply = new Bundle();
        reply.putString("install_referrer", referrer);
        // This stub fixes both timestamps at 0, whereas the store reports the real times of the
        // referrer click and of the start of the install.
        reply.putLong("referrer_click_timestamp_seconds", 0);
        reply.putLong("install_begin_timestamp_seconds", 0);
        return reply;
    }
}
