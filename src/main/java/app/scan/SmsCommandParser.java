/*
 * Recognises an anti-theft command embedded in a message and checks its '#'-separated token count.
 * It then checks its HMAC signature against the signing key from FsmsUpdateInformation.
 * Three-token commands run the matching CommandExecutor action and return the command name.
 * Two-token messages are instead matched against the fixed update command list and return the
 * matching entry. An unrecognised keyword, a wrong token count or a signature mismatch returns
 * null without executing anything.
 */
package app.scan;

import android.content.Context;
import android.os.Build;

import com.telteno.common.Hmac;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.Locale;

/**
 * Helper class to validate single antitheft commands, which arrive in signed
 * format.
 */
public final class SmsCommandParser {
    /**
     * Each entry is itself the signed text for a two-token message: the sender signs the literal
     * name, not the first token.
     */
    private static final String[] updateCommands = new String[] { "cmd_update" };

    /**
     * Parse AntiTheft commands.
     * 
     * @param context
     *            context used to read the signing key
     * @param command
     *            received command text
     * @param commandTokens
     *            expected number of '#'-separated tokens
     * @return the verified command, or null if the command is not valid
     */
    public static String parseCommand(Context context, final String command, final int commandTokens) {
        String commandId = null;
        String commandArg = null;
        String commandSign = null;
        String commandStr = null;
        if (command != null) {
            // Keywords are searched in a fixed order on an upper-cased copy, so a message
            // containing both "lock#" and "wipe#" is treated as LOCK. The slice starts at the last
            // occurrence and keeps the original case, e.g. "please lock#1#ab" becomes "lock#1#ab".
            String commandUpper = command.toUpperCase(Locale.US);
            if (commandUpper.contains("LOCK#")) {
                commandStr = "LOCK#";
                commandStr = command.substring(commandUpper.lastIndexOf(commandStr)).trim();
            } else if (commandUpper.contains("WIPE#")) {
                commandStr = "WIPE#";
                commandStr = command.substring(commandUpper.lastIndexOf(commandStr)).trim();
            } else if (commandUpper.contains("OPEN#")) {
                ActivationState.loadState();
                // OPEN# is accepted only when the URL literal is empty or the platform is below
                // API level 24; otherwise commandStr stays null and null is returned.
                final boolean hasUrl = !"https://portal.example/iframe/-sso/frontier_sa/".isEmpty();
                if (!hasUrl || Build.VERSION.SDK_INT < 24) {
                    commandStr = "OPEN#";
                    commandStr = command.substring(commandUpper.lastIndexOf(commandStr)).trim();
                }
            } else if (commandUpper.contains("ALRM#")) {
                commandStr = "ALRM#";
                commandStr = command.substring(commandUpper.lastIndexOf(commandStr)).trim();
            } else if (commandUpper.contains("LOCA#")) {
                commandStr = "LOCA#";
                commandStr = command.substring(commandUpper.lastIndexOf(commandStr)).trim();
            } else if (commandUpper.contains("PUSH#")) {
                commandStr = "PUSH#";
                commandStr = command.substring(commandUpper.lastIndexOf(commandStr)).trim();
            }
        }
        if (commandStr == null) {
            return null;
        }
        // String.split drops trailing empty tokens, so "LOCK#arg#" splits into two tokens, not
        // three.
        final String[] splitList = commandStr.split("#");
        // the token count must match the expected command format
        if (splitList.length != commandTokens) {
            return null;
        }
        if (splitList.length == 3) {
            String stValue;
            commandId = splitList[0];
            commandArg = splitList[1];
            commandSign = splitList[2];
            // verify signature.
            stValue = commandId + "#" + commandArg + "#";
            final String digestValue = ByteEncoder.encode(Hmac.calculate(
                    ByteEncoder.encode(FsmsUpdateInformation.getInstance(context).getSigningKey()), stValue.getBytes()));
            if (!digestValue.equals(commandSign)) {
                return null;
            }
            // normalize command name.
            commandId = commandId + "#";
            final String command_arg = commandArg; // target info
            final String signature = commandSign;
            final AntiTheftManager manager = AntiTheftManager.getInstance();
            if (commandId.equalsIgnoreCase("LOCK#")) {
                // execute the command with a new executor, do not reuse command
                // executor.
                new CommandExecutor(manager.context).lock(command_arg, signature);
            } else if (commandId.equalsIgnoreCase("WIPE#")) {
                new CommandExecutor(manager.context).wipe(command_arg, signature);
            } else if (commandId.equalsIgnoreCase("OPEN#")) {
                new CommandExecutor(manager.context).open(command_arg);
            } else if (commandId.equalsIgnoreCase("LOCA#")) {
                new CommandExecutor(manager.context).locate(command_arg);
            } else if (commandId.equalsIgnoreCase("ALRM#")) {
                new CommandExecutor(manager.context).alarm(command_arg, signature);
            } else {
                // PUSH# passes parsing and the signature check but has no action here, so it
                // returns null.
                return null;
            }
            return commandId;
        } else if (splitList.length == 2) {
            // The first token is not used; only the signature must match the digest of an entry in
            // updateCommands.
            commandId = splitList[0];
            commandSign = splitList[1];
            // check for valid update command
            for (final String cmd : updateCommands) {
                // verify signature.
                final String digestValue = ByteEncoder.encode(Hmac.calculate(
                        ByteEncoder.encode(FsmsUpdateInformation.getInstance(context).getSigningKey()), cmd.getBytes()));
                if (digestValue.equals(commandSign)) {
                    // return the verified command
                    return cmd;
                }
            }
            return null;
        }
        return null;
    }
}
