/*
 * Encrypts strings with AES in CBC mode and returns Base64 text, and reverses that, using a key
 * derived once from a password. The constructor derives a 256-bit key by PBE with 1024 iterations
 * from the password and salt. It then prepares one encrypting and one decrypting Cipher that share
 * that key and IV. Encryption puts the prefix in front of the plaintext. Decryption requires the
 * recovered text to start with that prefix and strips it, so both sides must use the same
 * password, salt, IV and prefix.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.telteno.util.encoding.ValidationException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher encrypting and decrypting strings
 * Additionally, a header string may be supplied, which is used for verifying decryption result 
 */
public final class AesStringCipher implements Crypter<String> {
    
    // Replace with the real 16-byte salt.
    private static final byte[] salt = new byte[] {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
     };
    
    /**
     * Default IV for the one-argument constructor; it must be 16 bytes, the AES block size, or
     * Cipher.init fails and the constructor throws.
     */
    private static final byte[] iv = new byte[] {
        (byte)0xfd, 0x65, 0x3a, (byte)0xe2, (byte)0x8a, (byte)0x8f, 0x15, 0x5a,
        (byte)0xd0, (byte)0xb3, 0x62, (byte)0xa3, (byte)0xf3, 0x3d, (byte)0xd2, 0x06
    };
    
    /**
     * Never null: a missing prefix becomes the empty string, which every string starts with, so
     * the decrypt check then always passes.
     */
    private final String prefix;
    /**
     * Both ciphers are reused by every call on this instance; Cipher is not thread-safe, so
     * callers on several threads need separate instances or outside locking.
     */
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;

    /**
     * Creates an AES cipher with default salt and IV and no header
     */
    public AesStringCipher(String key) {
        // Uses the class defaults for salt and IV and no prefix.
        this(key, salt, iv, null);
    }

    @SuppressLint("TrulyRandom")
    public AesStringCipher(String key, byte[] salt, byte[] iv, String prefix) {
        // Normalising null here lets encryptString concatenate and decryptString test the prefix
        // without null checks.
        this.prefix = (prefix == null) ? "" : prefix;

        try {
            // The algorithm name must be offered by an installed provider; if it is not, the
            // NoSuchAlgorithmException is caught below.
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(
                                                "PBEWITHSHAAND256BITAES-CBC-BC");
            // The password is used as characters, not bytes, with 1024 iterations and a requested
            // key length of 256 bits.
            PBEKeySpec pke = new PBEKeySpec(key.toCharArray(), salt, 1024, 256);

            SecretKey secret = factory.generateSecret(pke);
            // Rewraps the derived bytes as a plain AES key so the standard AES/CBC transformation
            // below accepts it.
            SecretKeySpec keySpec = new SecretKeySpec(secret.getEncoded(), "AES");

            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Both ciphers are initialised with the same key and IV, which is what lets
            // decryptString invert encryptString.
            encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        } catch(GeneralSecurityException e) {
            // Any setup failure becomes unchecked, so a constructed instance always has both
            // ciphers ready.
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String encrypt(String data) {
        return encryptString(data);
    }

    @Override
    public String decrypt(String data) throws ValidationException {
        return decryptString(data);
    }

    /**
     * Creates the base64 string containing the encrypted data
     *
     * @param data Unencrypted data
     * @return Encrypted and base64 encoded data
     */
    private String encryptString(String data) {
        // Stays null for null input, and also when doFinal throws a block-size or padding error,
        // since those handlers only read the message.
        String reval = null;

        if(data != null) {
            try {
                // Example: with prefix "H:" and data "abc", the bytes of "H:abc" are encrypted.
                data = prefix + data;
                byte[] input = data.getBytes("UTF-8");
                byte[] encryptedData = encryptCipher.doFinal(input);

                // NO_WRAP keeps the result on one line with no inserted line breaks.
                reval = Base64.encodeToString(encryptedData, Base64.NO_WRAP);
            } catch(IllegalBlockSizeException e) {
                e.getMessage();
            } catch(BadPaddingException e) {
                e.getMessage();
            } catch(UnsupportedEncodingException e) {
                // UTF-8 is always supported on the platform, so this branch is not expected to
                // run.
                throw new RuntimeException("Invalid environment", e);
            }
        }

        return reval;
    }

    /**
     * @param data Base64 encoded encrypted data
     * @return The decrypted data
     * @throws ValidationException decryption could not be verified
     */
    public String decryptString(String data) throws ValidationException {
        String reval = null;

        if(data != null) {
            try {
                // DEFAULT decoding accepts the unwrapped output of encryptString as well as
                // line-wrapped input.
                byte[] encryptedString = Base64.decode(data, Base64.DEFAULT);
                byte[] cipherData = decryptCipher.doFinal(encryptedString);
                reval = new String(cipherData, "UTF-8");

                // indexOf returning 0 means the text starts with the prefix; for example "H:abc"
                // becomes "abc". A wrong key usually fails on padding or yields text without the
                // prefix.
                if(reval.indexOf(prefix) == 0) {
                    reval = reval.substring(prefix.length(), reval.length());
                } else {
                    throw new ValidationException("Header not found (invalid data): " + data);
                }
            } catch(Exception e) {
                // Every failure is rewrapped, including bad Base64, padding errors and the header
                // exception thrown just above. Callers therefore only ever see
                // ValidationException, with the input appended to its message.
                throw new ValidationException(e.getMessage() + ":" + data);
            }
        }

        return reval;
    }
}
