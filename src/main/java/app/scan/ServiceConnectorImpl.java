/*
 * Adapts ServiceConnector's bind and unbind to ServiceBinder, using the context given at
 * construction for both.
 */
package app.scan;

import android.content.Context;
import android.content.ServiceConnection;

/**
 * The ServiceConnector of the app: binds the service an identifier names through ServiceBinder
 * (which refuses preinstalled system apps) with the identifier's flags, from the application
 * context it was made with.
 */
final class ServiceConnectorImpl extends ServiceConnector {
    private final Context context;

    ServiceConnectorImpl(Context context) {
        this.context = context;
    }

    @Override
    protected boolean bind(ServiceIdentifier serviceIdentifier, ServiceConnection serviceConnection, String str) {
        // The identifier supplies both the intent and the bind flags; str is passed through
        // unchanged as ServiceBinder's second argument.
        return ServiceBinder.getInstance().bindServiceUnlessStopped(context, str,
                serviceIdentifier.createIntent(context), serviceConnection, serviceIdentifier.getFlags());
    }

    @Override
    protected void unbind(ServiceIdentifier serviceIdentifier, ServiceConnection serviceConnection, String str) {
        // Only the connection identifies what to unbind; the identifier and str are not used.
        ServiceBinder.getInstance().unbindService(context, serviceConnection);
    }
}
