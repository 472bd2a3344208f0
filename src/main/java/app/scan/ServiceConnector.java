/*
 * Keeps one process-wide connector whose subclasses bind and unbind services, each addressed by a
 * ServiceIdentifier built from an action, a package name and flags. The identifier produces the
 * Intent used to reach the service. It also defines equality over all four of its fields, so two
 * identifiers built from the same strings and flags match.
 */
package app.scan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.text.TextUtils;

import java.util.Arrays;

public abstract class ServiceConnector {
    private static final Object LOCK = new Object();
    private static ServiceConnector instance;

    protected abstract boolean bind(ServiceIdentifier serviceIdentifier, ServiceConnection serviceConnection, String str);

    /**
     * The instance is created lazily under LOCK from the application context, so a passed Activity
     * is not held by the singleton. Later calls return the same object whatever context they pass.
     */
    public static ServiceConnector getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ServiceConnectorImpl(context.getApplicationContext());
            }
        }
        return instance;
    }

    protected abstract void unbind(ServiceIdentifier serviceIdentifier, ServiceConnection serviceConnection, String str);

    /**
     * A fresh identifier is built on each call, so an implementation must compare it by equals and
     * hashCode rather than by reference.
     */
    public final void unbindService(String str, String str2, int i, ServiceConnection serviceConnection, String str3) {
        unbind(new ServiceIdentifier(str, str2, i), serviceConnection, str3);
    }

    public static final class ServiceIdentifier {
        private final String action;
        private final ComponentName componentName;
        private final int flags;
        private final String packageName;

        /**
         * Both strings must be non-empty, so an empty or null action or package throws
         * IllegalArgumentException. componentName is always null from this constructor.
         */
        public ServiceIdentifier(String str, String str2, int i) {
            if (TextUtils.isEmpty(str)) {
                throw new IllegalArgumentException("Given String is empty or null");
            }
            this.action = str;
            if (TextUtils.isEmpty(str2)) {
                throw new IllegalArgumentException("Given String is empty or null");
            }
            this.packageName = str2;
            this.componentName = null;
            this.flags = i;
        }

        @Override
        public final String toString() {
            if (this.action == null) {
                return this.componentName.flattenToString();
            }
            return this.action;
        }

        public final String getPackageName() {
            return this.packageName;
        }

        public final ComponentName getComponentName() {
            return this.componentName;
        }

        public final int getFlags() {
            return this.flags;
        }

        /**
         * When an action is set, the Intent is implicit but limited to the given package, so only
         * that package's service can match.
         */
        public final Intent createIntent(Context context) {
            if (this.action != null) {
                return new Intent(this.action).setPackage(this.packageName);
            }
            return new Intent().setComponent(this.componentName);
        }

        @Override
        public final int hashCode() {
            return Arrays.hashCode(new Object[]{this.action, this.packageName, this.componentName, Integer.valueOf(this.flags)});
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ServiceIdentifier)) {
                return false;
            }
            ServiceIdentifier serviceIdentifier = (ServiceIdentifier) obj;
            // Each field is compared null-safely: fields are equal when they are the same
            // reference, including both null, or when equals says so. Flags must match exactly.
            boolean sameAction = this.action == serviceIdentifier.action || (this.action != null && this.action.equals(serviceIdentifier.action));
            boolean samePackage = this.packageName == serviceIdentifier.packageName || (this.packageName != null && this.packageName.equals(serviceIdentifier.packageName));
            boolean sameComponent = this.componentName == serviceIdentifier.componentName || (this.componentName != null && this.componentName.equals(serviceIdentifier.componentName));
            if (!sameAction || !samePackage || !sameComponent || this.flags != serviceIdentifier.flags) {
                return false;
            }
            return true;
        }
    }
}
