/*
 * Routes each received text message through one shared Dispatcher. SmsReceiver joins a message's
 * parts into one body and calls dispatch, which offers the body to the registered handlers in turn
 * until one returns true. Handlers can register and unregister on the singleton's dispatcher from
 * any thread, because the list is copy-on-write.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands incoming text messages (SMS bodies) to the handlers that registered for them, such as the
 * anti-theft command handler. The first handler that claims a message ends its delivery. Messages
 * arrive through {@link SmsReceiver}.
 */
public final class MessageService {
    /**
     * Created eagerly when the class loads, so getInstance and SmsReceiver always reach the same
     * dispatcher.
     */
    private static final MessageService INSTANCE = new MessageService();

    private final Dispatcher dispatcher = new Dispatcher();

    private MessageService() {
    }

    public static MessageService getInstance() {
        return INSTANCE;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    /** The registered handlers, asked in the order they were added. */
    public static final class Dispatcher {
        /**
         * Copy-on-write means dispatch loops over a snapshot, so a handler added or removed during
         * a dispatch takes effect from the next message.
         */
        private final CopyOnWriteArrayList<ContextStringPredicate> handlers = new CopyOnWriteArrayList<>();

        public void addHandler(ContextStringPredicate handler) {
            // Compares with equals, so adding the same handler twice keeps one entry and it is
            // asked only once.
            handlers.addIfAbsent(handler);
        }

        public void removeHandler(ContextStringPredicate handler) {
            handlers.remove(handler);
        }

        /**
         * Offers the message to each handler until one claims it.
         *
         * @return true if a handler claimed the message
         */
        public boolean dispatch(Context context, String message) {
            // A RuntimeException counts as a refusal and the loop goes on to the next handler.
            // Throwables that are not RuntimeExceptions still propagate.
            for (ContextStringPredicate handler : handlers) {
                try {
                    if (handler.matches(context, message)) {
                        return true;
                    }
                } catch (RuntimeException e) {
                    // A handler that fails (for example, no signing key yet) does not claim it.
                    PendingRequest.log("W", "MessageService", "handler failed: " + e);
                }
            }
            return false;
        }
    }

    /**
     * Receives android.provider.Telephony.SMS_RECEIVED and passes the body of each message (the
     * parts of a long message joined) to the dispatcher.
     */
    public static final class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action delivered to this receiver is ignored.
            if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                return;
            }
            android.telephony.SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (parts == null || parts.length == 0) {
                return;
            }
            // Null parts and parts without a body are skipped, so a message whose parts all lack a
            // body is still dispatched as an empty string.
            StringBuilder body = new StringBuilder();
            for (android.telephony.SmsMessage part : parts) {
                if (part != null && part.getMessageBody() != null) {
                    body.append(part.getMessageBody());
                }
            }
            INSTANCE.dispatcher.dispatch(context, body.toString());
        }
    }
}
