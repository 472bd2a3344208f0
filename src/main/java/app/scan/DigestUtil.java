/*
 * Computes SHA-1 or SHA-256 digests with the platform MessageDigest and renders them as uppercase
 * hexadecimal, turning an unknown algorithm or null input into a null result.
 */
package app.scan;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public enum DigestAlgorithm {
        SHA1,
        SHA256
    }

    public static byte[] digest(DigestAlgorithm algorithm, byte[] input) {
        byte[] result = null;
        int digestLength = 0;
        String algo = null;

        // Maps each constant to its JCA name and expected length in bytes; the length check below
        // rejects a provider whose digest size differs.
        switch (algorithm) {
            case SHA1:
                algo = "SHA-1";
                digestLength = 20;
                break;
            case SHA256:
                algo = "SHA-256";
                digestLength = 32;
                break;
        }

        if (algo != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance(algo);

                if (digest.getDigestLength() == digestLength) {
                    digest.reset();
                    digest.update(input);

                    result = digest.digest();
                }
            } catch (NoSuchAlgorithmException | NullPointerException ignored) {}
        }

        return result;
    }

    public static String digestHex(DigestAlgorithm algorithm, String input) {
        String result = null;

        try {
            // If digest returns null, or input is null, this line throws NullPointerException,
            // which propagates to the caller.
            byte[] digest = digest(algorithm, input.getBytes("UTF-8"));
            // Two hex characters per byte: 32 SHA-256 bytes give 64 characters.
            char[] hexChars = new char[digest.length << 1];

            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF reads the byte as unsigned, so byte -1 becomes 255 and prints
                // as "FF".
                int v = digest[i] & 0xFF;
                hexChars[i << 1] = hexDigits[v >>> 4];
                hexChars[(i << 1) + 1] = hexDigits[v & 0xF];
            }

            result = new String(hexChars);
        } catch (UnsupportedEncodingException ignored) {}

        return result;
    }
}
