/*
 * Stores, checks and clears the shared master password kept in ApplicationSettings. There are two
 * stored formats, told apart by SHARED_MASTER_PASSWORD_TYPE. In the default format,
 * setMasterPassword writes "salt:hash" text. In the remote-settings format, a Base64 hash and a
 * Base64 salt come in from outside, and verifyMasterPassword recomputes a PBKDF2-style HMAC-SHA1
 * digest to compare with them. Writes that touch several keys go through the settings batch, so
 * the password and its type change together.
 */
package com.telteno.ms.settings;

import android.util.Base64;

import androidx.appcompat.R;

import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.settings.ApplicationSettings.SharedPasswordType;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FSMSPasswordUtility {

    /**
     * Null input returns false at once, and a missing type value is treated as the default format.
     * Any exception, such as a missing salt or malformed Base64, is caught and leaves the result
     * false.
     */
    public static boolean verifyMasterPassword(String storedPassword) {
        if (storedPassword == null) {
            return false;
        }

        final ApplicationSettings settings = ApplicationSettings.getInstance();
        final Number passwordType =
                settings.getNumber(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_TYPE);
        final boolean isRemoteSettingsFormat =
                passwordType != null
                && passwordType.intValue() == SharedPasswordType.PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT.ordinal();
        boolean result = false;

        try {
            if (!isRemoteSettingsFormat) {
                // use default format
                result =
                        R.e.ˋ(
                                settings.getString(Key.SHARED_MASTER_PASSWORD),
                                storedPassword);
            } else {
                // The UTF-8 bytes of the input serve directly as the HMAC key. Flag 0 for
                // Base64.decode is Base64.DEFAULT.
                final byte[] inputBytes = storedPassword.getBytes("UTF-8");
                final byte[] inputSalt =
                        Base64.decode(
                                settings.getString(Key.SHARED_MASTER_PASSWORD_SALT), 0);
                final byte[] storedPasswordBytes =
                        Base64.decode(
                                settings.getString(Key.SHARED_MASTER_PASSWORD), 0);

                // use PBKDF2-SHA1 based format
                final int pbkdf2Iterations = 2500;
                // Four-byte big-endian block index; for the single pass i = 0 it holds 00 00 00
                // 01.
                final byte[] blockNumber = new byte[4];
                // Only the first 16 bytes of each 20-byte HMAC-SHA1 output are kept, so the stored
                // hash must decode to exactly 16 bytes for Arrays.equals to match.
                final byte[] passwordHash = new byte[16];
                final Mac mac = Mac.getInstance("HmacSHA1");
                final SecretKeySpec signingKey =
                        new SecretKeySpec(inputBytes, "HmacSHA1");

                // Runs exactly once, so only the first derived block is produced.
                for (int i = 0; i < 1; i++) {
                    // - PRF(P, S || INT(i))
                    mac.init(signingKey);
                    mac.update(inputSalt);
                    blockNumber[0] = (byte) ((i + 1) >>> 24);
                    blockNumber[1] = (byte) ((i + 1) >>> 16);
                    blockNumber[2] = (byte) ((i + 1) >>> 8);
                    blockNumber[3] = (byte) ((i + 1));
                    mac.update(blockNumber);
                    byte[] ui = mac.doFinal();

                    // - U1 ...
                    byte[] prevUi = (byte[]) ui.clone();

                    // - c = 2500
                    System.arraycopy(ui, 0, passwordHash, 0, 16);
                    mac.init(signingKey);
                    // Runs 2499 more rounds, with U1 counted as round 1. Each round HMACs the
                    // previous output and XORs it into the running hash, giving U1 ^ U2 ^ ... ^
                    // U2500 truncated to 16 bytes.
                    for (int j = 1; j < pbkdf2Iterations; j++) {
                        mac.update(prevUi);
                        prevUi = (byte[]) mac.doFinal().clone();
                        xorInto(passwordHash, prevUi);
                        mac.init(signingKey);
                    }
                    mac.doFinal();
                }

                result = Arrays.equals(passwordHash, storedPasswordBytes);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Picks one of three paths based on which arguments are null. If both are null, the password
     * is cleared. If only the salt is null, the password is hashed locally. If the salt is given,
     * the password and salt are stored as passed in the remote format, even when the password is
     * null. Because the both-null case is handled first, trim() is only reached with a non-null
     * password.
     */
    public static boolean setMasterPassword(
            String password, String sharedSettingsPwdSalt) {

        final ApplicationSettings settings = ApplicationSettings.getInstance();
        boolean result = true;

        if (password == null && sharedSettingsPwdSalt == null) {
            settings.setChanged(Key.SHARED_MASTER_PASSWORD, true);
            settings.setString(Key.SHARED_MASTER_PASSWORD, (String) null);
            result = true;
        } else if (sharedSettingsPwdSalt == null) {
            // set using salted hash approach
            settings.beginBatch();
            try {
                // remove potential spaces when saving password from UI
                final String cleanPassword = password.trim();

                // use salted password hashing method to calculate
                // hashvalue for password
                byte[] saltBytes = SecureRandom.getSeed(16);
                byte[] passwordBytes =
                        R.e.ˎ(saltBytes, cleanPassword);

                // format password as "salt:hash"
                String salt =
                        R.e.ˋ(saltBytes);
                String passwordString =
                        salt
                        + ":"
                        + R.e.ˋ(passwordBytes);

                // The password string and the DEFAULT type are written in one batch. On any
                // exception the batch is rolled back and false is returned, leaving the previous
                // values.
                settings.put(Key.SHARED_MASTER_PASSWORD, passwordString);
                settings.put(
                        Key.SHARED_MASTER_PASSWORD_TYPE,
                        SharedPasswordType.PASSWORD_TYPE_DEFAULT.ordinal());
                settings.commitBatch();

                result = true;
            } catch (Exception e) {
                settings.rollbackBatch();
                result = false;
            }
        } else {
            // set using remote settings hash+salt method
            result =
                    settings.setSharedMasterPassword(password, sharedSettingsPwdSalt);
        }

        return result;
    }

    /**
     * Only a non-empty stored string counts; both null and "" mean no password is set.
     */
    public static boolean hasMasterPassword() {
        final ApplicationSettings settings = ApplicationSettings.getInstance();
        final String storedPassword =
                settings.getString(Key.SHARED_MASTER_PASSWORD);
        return storedPassword != null && storedPassword.length() > 0;
    }

    /**
     * XORs the first 16 bytes of newData into original in place. Both arrays need at least 16
     * bytes, which the 20-byte HMAC output meets.
     */
    private static void xorInto(byte[] original, byte[] newData) {
        for (int i = 0; i < 16; i++) {
            original[i] ^= newData[i];
        }
    }
}
