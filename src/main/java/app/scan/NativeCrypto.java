/*
 * Static helpers in the style of C calls. c derives bytes by iterated SHA-256, and e and d run AES
 * in CTR mode without padding. Each writes into an array the caller supplies and returns 0, or -1
 * when any exception is thrown.
 */
package app.scan;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto calls of the app's former native library, in Java: key derivation by iterated hash
 * and AES in counter mode. Each call returns 0 on success.
 */
public final class NativeCrypto {

    public enum HashAlgorithm {
        FSCLM_HASH_SHA256
    }

    public enum CipherAlgorithm {
        FSCLM_CIPHER_AES
    }

    public enum CipherMode {
        FSCLM_OPMODE_CNT
    }

    private NativeCrypto() {
    }

    /** Hashes key and data, then the digest again until iterations hashes are done, into out. */
    public static int c(byte[] data, int hashAlgorithm, int iterations, byte[] key, byte[] out) {
        try {
            // The first digest covers key followed by data. digest() resets the MessageDigest, so
            // each later round hashes only the previous 32-byte result. With iterations 3 that is
            // SHA-256 of key and data, then two more hashes; iterations of 0 or 1 give a single
            // hash.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(key);
            byte[] hash = digest.digest(data);
            for (int i = 1; i < iterations; i++) {
                hash = digest.digest(hash);
            }
            // Copies at most 32 bytes, so an out array longer than that keeps its trailing bytes
            // unchanged.
            System.arraycopy(hash, 0, out, 0, Math.min(hash.length, out.length));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Encrypts input into output with the first keyLength bytes of key. */
    public static int e(int cipherAlgorithm, byte[] input, byte[] output, byte[] key, int keyLength, byte[] iv, int mode) {
        return run(Cipher.ENCRYPT_MODE, input, output, key, keyLength, iv);
    }

    /** Decrypts input into output with the first keyLength bytes of key. */
    public static int d(int cipherAlgorithm, byte[] input, byte[] output, byte[] key, int keyLength, byte[] iv, int mode) {
        return run(Cipher.DECRYPT_MODE, input, output, key, keyLength, iv);
    }

    private static int run(int opmode, byte[] input, byte[] output, byte[] key, int keyLength, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(opmode, new SecretKeySpec(key, 0, keyLength, "AES"), new IvParameterSpec(iv));
            byte[] result = cipher.doFinal(input);
            // CTR without padding gives output as long as the input. An output array that is too
            // short makes arraycopy throw, and the call returns -1.
            System.arraycopy(result, 0, output, 0, result.length);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
