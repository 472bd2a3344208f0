/*
 * Encrypts and decrypts strings and byte arrays with AES in the native CNT operating mode through
 * NativeCrypto, with output buffers the same length as the input. isHashValid passes the identity
 * and key to NativeCrypto.c with digestBuffer as output, and the encrypt and decrypt calls then
 * use digestBuffer as their key argument, so isHashValid must run first. Strings get the optional
 * tag prefix, are encoded as UTF-8, encrypted and returned as unwrapped Base64; decryption
 * reverses these steps and keeps only text that starts with the tag. Failures are reported as
 * null.
 */
package app.scan;

import android.util.Base64;

public final class AesStringCipher2 implements Cipher2 {
    /**
     * Filled by isHashValid and read by every encrypt and decrypt call of this instance.
     */
    private final byte[] digestBuffer = new byte[32];
    private final String identity;
    private final byte[] key;
    private final byte[] iv;
    private final String tagPrefix;

    public AesStringCipher2(String identity, byte[] key, byte[] iv, String tagPrefix) {
        this.identity = identity;
        this.key = key;
        this.iv = iv;
        this.tagPrefix = tagPrefix;
    }

    public final boolean isHashValid() {
        // True only when NativeCrypto.c returns 0.
        return NativeCrypto.c(identity.getBytes(),
                NativeCrypto.HashAlgorithm.FSCLM_HASH_SHA256.ordinal(),
                1024, key, digestBuffer) == 0;
    }

    @Override
    public final String encryptString(String input) {
        String encrypted = null;
        if (input != null) {
            try {
                // Example: with tag "FS|" and input "abc", the UTF-8 bytes of "FS|abc" are
                // encrypted; a null tag adds nothing.
                byte[] bytes = encryptBytes(((tagPrefix != null ? tagPrefix : "") + input).getBytes("UTF-8"));
                if (bytes != null) {
                    encrypted = Base64.encodeToString(bytes, Base64.NO_WRAP);
                }
            } catch (Exception ignored) {}
        }
        return encrypted;
    }

    @Override
    public final byte[] encryptBytes(byte[] input) {
        byte[] result = null;

        if (input != null) {
            try {
                // The IV is copied for each call, so whatever the native call does with its IV
                // buffer never alters the stored iv and every call starts from the same value.
                byte[] ivCopy = new byte[iv.length];
                System.arraycopy(iv, 0, ivCopy, 0, iv.length);

                result = new byte[input.length];
                if (NativeCrypto.e(NativeCrypto.CipherAlgorithm.FSCLM_CIPHER_AES.ordinal(),
                        input, result, digestBuffer,
                        16, ivCopy,
                        NativeCrypto.CipherMode.FSCLM_OPMODE_CNT.ordinal()) != 0) {
                    // Any nonzero native return discards the buffer and yields null.
                    result = null;
                }
            } catch (Exception ignored) {
                result = null;
            }
        }
        return result;
    }

    @Override
    public final String decryptString(String encryptedText) {
        String decrypted = null;

        if (encryptedText != null) {
            try {
                // If decryptBytes returns null, the String constructor throws and the catch below
                // leaves the result null; malformed Base64 ends the same way.
                byte[] bytes = decryptBytes(Base64.decode(encryptedText, Base64.NO_WRAP));
                String text = new String(bytes, "UTF-8");

                if (tagPrefix != null && tagPrefix.length() > 0) {
                    // The tag must sit at index 0: with tag "FS|", "FS|abc" gives "abc", but
                    // "xFS|abc" or "abc" gives null.
                    int index = text.indexOf(tagPrefix);
                    if (index == 0) {
                        decrypted = text.substring(tagPrefix.length(), text.length());
                    }
                } else {
                    decrypted = text;
                }
            } catch (Exception ignored) {}
        }
        return decrypted;
    }

    @Override
    public final byte[] decryptBytes(byte[] input) {
        byte[] result = null;

        if (input != null) {
            try {
                byte[] ivCopy = new byte[iv.length];
                System.arraycopy(iv, 0, ivCopy, 0, iv.length);

                result = new byte[input.length];
                // Only an exception yields null here; otherwise the buffer is returned as the
                // native call filled it.
                NativeCrypto.d(NativeCrypto.CipherAlgorithm.FSCLM_CIPHER_AES.ordinal(),
                        input, result, digestBuffer, 16, ivCopy,
                        NativeCrypto.CipherMode.FSCLM_OPMODE_CNT.ordinal());
            } catch (Exception e) {
                result = null;
            }
        }

        return result;
    }
}
