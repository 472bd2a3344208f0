// Stand-in (not the real library): the Play install-referrer client, which is not served here; see the class comment.
package com.android.installreferrer.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the Play Install Referrer library's client (com.android.installreferrer:installreferrer,
 * which is not on Maven Central). Like the library it binds the Play Store's install referrer
 * service (com.android.vending) and asks it for the referrer of this app's install; without a
 * Play Store that has the service, setup finishes with SERVICE_UNAVAILABLE or FEATURE_NOT_SUPPORTED.
 * Only the members the app uses are here.
 */
public abstract class InstallReferrerClient {

    /** The response codes of setup. */
    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;

        private InstallReferrerResponse() {
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(InstallReferrerStateListener listener);

    public abstract ReferrerDetails getInstallReferrer() throws RemoteException;

    public abstract void endConnection();

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            return new ClientImpl(context);
        }
    }

    /** The client that talks to the Play Store's referrer service over its binder interface. */
    private static final class ClientImpl extends InstallReferrerClient {
        private static final String SERVICE_PACKAGE = "com.android.vending";
        private static final String SERVICE_CLASS = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        private static final String SERVICE_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        private static final String SERVICE_DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
        /** Transaction code of IGetInstallReferrerService.getInstallReferrer(Bundle). */
        private static final int TRANSACTION_GET_INSTALL_REFERRER = IBinder.FIRST_CALL_TRANSACTION;

        private final Context context;
        private IBinder service;
        private ServiceConnection connection;

        ClientImpl(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void startConnection(final InstallReferrerStateListener listener) {
            if (service != null) {
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
                return;
            }
            Intent intent = new Intent(SERVICE_ACTION);
            intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services == null || services.isEmpty() || services.get(0).serviceInfo == null) {
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE);
                return;
            }
            if (!SERVICE_PACKAGE.equals(services.get(0).serviceInfo.packageName) || !isPlayStoreRecentEnough()) {
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
                return;
            }
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    service = binder;
                    listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    service = null;
                    listener.onInstallReferrerServiceDisconnected();
                }
            };
            boolean bound;
            try {
                bound = context.bindService(new Intent(intent), connection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                bound = false;
            }
            if (!bound) {
                connection = null;
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE);
            }
        }

        @Override
        public ReferrerDetails getInstallReferrer() throws RemoteException {
            IBinder binder = service;
            if (binder == null) {
                throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
            }
            Bundle request = new Bundle();
            request.putString("package_name", context.getPackageName());
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(SERVICE_DESCRIPTOR);
                data.writeInt(1);
                request.writeToParcel(data, 0);
                binder.transact(TRANSACTION_GET_INSTALL_REFERRER, data, reply, 0);
                reply.readException();
                Bundle answer = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                return answer != null ? new ReferrerDetails(answer) : null;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public void endConnection() {
            if (connection != null) {
                context.unbindService(connection);
                connection = null;
            }
            service = null;
        }

        /** The referrer service came with Play Store version 80837300. */
        private boolean isPlayStoreRecentEnough() {
            try {
                return context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 128).versionCode >= 80837300;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
