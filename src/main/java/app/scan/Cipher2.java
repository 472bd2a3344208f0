/*
 * Common contract for ciphers that turn strings and byte arrays into encrypted form and back.
 */
package app.scan;

public interface Cipher2 {
     String encryptString(String input);
     byte[] encryptBytes(byte[] input);
     String decryptString(String encryptedString);
     byte[] decryptBytes(byte[] input);
}
