package androidx.appcompat;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The app's own helpers that its code reaches under this name (the appcompat library itself is
 * not part of the app).
 */
public final class R {

    private R() {
    }

    /** The master password's salted hash, stored as "salt:hash" in Base64. */
    public static final class e {

        private e() {
        }

        /** Whether the password matches the stored "salt:hash". */
        public static boolean ˋ(String stored, String password) {
            if (stored == null || password == null) {
                return false;
            }
            int colon = stored.indexOf(':');
            if (colon < 0) {
                return false;
            }
            byte[] salt = Base64.decode(stored.substring(0, colon), Base64.NO_WRAP);
            return MessageDigest.isEqual(ˎ(salt, password.trim()),
                    Base64.decode(stored.substring(colon + 1), Base64.NO_WRAP));
        }

        /** PBKDF2 (HMAC-SHA1, 10 000 rounds) of the password with the salt, 32 bytes. */
        public static byte[] ˎ(byte[] salt, String password) {
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                        .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        public static String ˋ(byte[] bytes) {
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
    }

    /**
     * The styleable that reads a text appearance's size: the attribute array and the index of
     * android:textSize in it.
     */
    public static final class f {

        private f() {
        }

        public static final int[] ˋᐨ = {android.R.attr.textSize};
        public static final int ˋˈ = 0;
    }
}
