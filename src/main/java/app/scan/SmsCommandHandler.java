/*
 * Recognises remote-control commands in an incoming SMS and reports each one to tracking. matches
 * returns false unless the finder or parental-control feature is enabled in resources. It then
 * trims the message body and asks SmsCommandParser for a command. Any non-empty command is tracked
 * under an action name and counted as a match, even when it is not one of the five known commands.
 */
package app.scan;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.tracking.TrackingHelper;

import java.util.Locale;

public final class SmsCommandHandler implements ContextStringPredicate {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SmsCommandHandler instance = null;

    private SmsCommandHandler() {
    }

    public static SmsCommandHandler getInstance() {
        if (instance == null)
            instance = new SmsCommandHandler();

        return instance;
    }

    @Override
    public final boolean matches(Context context, String data) {
        SmsMessage message = new SmsMessage(data);
        ProtectionFeature finderFeature = ProtectionFeature.FINDER;
        // Each feature counts as enabled if either of its two boolean resources is true.
        final boolean finder = context.getResources().getBoolean(finderFeature.enabledResId) || context.getResources().getBoolean(finderFeature.secondaryResId);
        if (!finder) {
            ProtectionFeature parentalFeature = ProtectionFeature.PARENTAL_CONTROL;
            final boolean parental = context.getResources().getBoolean(parentalFeature.enabledResId) || context.getResources().getBoolean(parentalFeature.secondaryResId);
            if (!parental)
                return false;
        }

        String smsBody = message.body.trim();

        if (!TextUtils.isEmpty(smsBody)) {
            String command = SmsCommandParser.parseCommand(context, smsBody, 3);
            if (!TextUtils.isEmpty(command)) {
                String action;

                // Upper-casing with Locale.US keeps matching independent of the device language;
                // under a Turkish locale, for example, "wipe#" would become "WİPE#" and miss.
                // OPEN# is reported as reset, and an unknown command as an empty action.
                if (command.toUpperCase(Locale.US).equals("LOCA#")) {
                    action = "locate";
                } else if (command.toUpperCase(Locale.US).equals("LOCK#")) {
                    action = "lock";
                } else if (command.toUpperCase(Locale.US).equals("WIPE#")) {
                    action = "wipe";
                } else if (command.toUpperCase(Locale.US).equals("OPEN#")) {
                    action = "reset";
                } else if (command.toUpperCase(Locale.US).equals("ALRM#")) {
                    action = "alarm";
                } else {
                    action = "";
                }

                TrackingHelper.getInstance().trackEvent(18, "admin_IP", action);

                return true;
            }
        }

        return false;
    }
}
