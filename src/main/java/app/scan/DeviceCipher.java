/*
 * Provides one process-wide Cipher2 whose key material is bound to this device and app, using the
 * Android ID joined to the package name with "|" as identity. Each call is delegated to an
 * AesStringCipher2 with the "FS|" tag, and the input is returned unchanged when the device is a
 * TV, when the native hash check failed, or when the delegate returns null. Callers therefore get
 * their value back whenever encryption or decryption does not succeed, and cannot tell from the
 * result which case occurred.
 */
package app.scan;

import android.content.Context;
import android.provider.Settings;

public final class DeviceCipher implements Cipher2 {
    private static final byte[] primaryKey = new byte[16];
    private static final byte[] secondaryKey = new byte[16];
    /**
     * Created on the first getInstance call; later calls ignore their context and return this same
     * object.
     */
    private static Cipher2 instance;
    private final AesStringCipher2 aesCipher;
    private final boolean disabled;

    public static Cipher2 getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceCipher(context);
        }
        return instance;
    }

    private DeviceCipher(Context context) {
        this(context, (byte) 0);
    }
    private DeviceCipher(Context context, byte dummy) {
        // On devices reporting this TV feature no delegate is built and every method returns its
        // input as given.
        boolean isAndroidTv = context.getPackageManager().hasSystemFeature("com.google.android.tv");

        if (!isAndroidTv) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            String packageName = context.getPackageName();
            // Example: an Android ID "abc" and package "app.scan" give the identity
            // "abc|app.scan".
            String identity = androidId + "|" + packageName;

            AesStringCipher2 aesStringCipher2 = new AesStringCipher2(identity, primaryKey, secondaryKey, "FS|");
            // If the hash check fails the delegate is dropped while disabled stays false; each
            // method then still returns its input, through the null branches below.
            this.aesCipher = aesStringCipher2.isHashValid() ? aesStringCipher2 : null;
            disabled = false;
        } else {
            aesCipher = null;
            disabled = true;
        }
    }

    @Override
    public final String encryptString(String input) {
        String result = input;
        String encrypted;

        if (!disabled) {
            if (aesCipher != null) {
                encrypted = aesCipher.encryptString(input);
            } else {
                encrypted = null;
            }

            // A null from the delegate, such as after a native failure, falls back to the
            // plaintext, so non-null input always gives a non-null result.
            if (encrypted != null) {
                result = encrypted;
            }
        }

        return result;
    }

    @Override
    public final byte[] encryptBytes(byte[] input) {
        byte[] result = input;
        byte[] encrypted;

        if (!disabled) {
            if (aesCipher != null) {
                encrypted = aesCipher.encryptBytes(input);
            } else {
                encrypted = null;
            }

            if (encrypted != null) {
                result = encrypted;
            }
        }

        return result;
    }

    @Override
    public final String decryptString(String encryptedString) {
        String result = encryptedString;
        String decrypted;

        if (!disabled) {
            if (aesCipher != null) {
                decrypted = aesCipher.decryptString(encryptedString);
            } else {
                decrypted = null;
            }

            // The same fallback means text without the "FS|" tag, or text that fails to decode, is
            // returned as given, so values that were never encrypted pass through.
            if (decrypted != null) {
                result = decrypted;
            }

        }

        return result;
    }

    @Override
    public final byte[] decryptBytes(byte[] input) {
        byte[] result = input;
        byte[] decrypted;

        if (!disabled) {
            if (aesCipher != null) {
                decrypted = aesCipher.decryptBytes(input);
            } else {
                decrypted = null;
            }

            if (decrypted != null) {
                result = decrypted;
            }
        }

        return result;
    }
}
