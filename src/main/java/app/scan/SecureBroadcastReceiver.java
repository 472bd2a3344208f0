/*
 * Base receiver that ignores any intent whose action differs from a fixed string, or whose Bundle
 * extra is missing or rejected by isValidPayload. For an accepted payload it aborts the broadcast
 * when shouldAbort returns true. Subclasses supply both checks.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A broadcast receiver that handles a bundle payload of a fixed action and may abort the broadcast.
 */
public abstract class SecureBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || !"98dfjkhf a97".equals(intent.getAction())) {
                return;
            }

            Bundle payload = intent.getParcelableExtra("alhkd726  eq");
            if (payload == null || !isValidPayload(payload)) {
                return;
            }

            Object[] logArgs = new Object[]{this.getClass().getName()};

            if (shouldAbort(payload)) {
                this.abortBroadcast();
            }

        }

        /**
         * Called only after isValidPayload has accepted the same bundle.
         */
        public abstract boolean shouldAbort(Bundle payload);

        public abstract boolean isValidPayload(Bundle payload);
 }
