/*
 * Stores the "message_to_user" string of a valid payload as a message in the primary protection
 * store.
 */
package app.scan;

import android.os.Bundle;

/**
 * Handler for "message-to-user" payloads.
 *
 */

public final class MessageToUserHandler extends SecureBroadcastReceiver {

  @Override
  public final boolean isValidPayload(Bundle payload) {
    return payload.containsKey("message_to_user");
  }

  @Override
  public final boolean shouldAbort(Bundle payload) {
    // The validity check looks only at the key, so the stored value may be null.
    ProtectionManager.getInstance().getPrimaryStore().addMessage(payload.getString("message_to_user"));
    return true;
  }
}
