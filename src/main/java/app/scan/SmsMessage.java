/*
 * Immutable holder for a message body; the constructor maps null to an empty string.
 */
package app.scan;

/**
 * A received text message as the message handlers see it: its body, never null.
 */
public final class SmsMessage {
    public final String body;

    public SmsMessage(String body) {
        this.body = body == null ? "" : body;
    }
}
