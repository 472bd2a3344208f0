/*
 * A thin wrapper that builds one AesStringCipher2 from the device id and package name joined with
 * "|". encode and decode go straight to its string methods.
 */
package app.scan;

/**
 * Encrypts the values of database columns with a key tied to the device and the package, so they
 * read back only there; decode gives null for a value it cannot read.
 */
public final class ValueCodec {
    private final AesStringCipher2 cipher;

    public ValueCodec(String deviceId, String packageName) {
        cipher = new AesStringCipher2(deviceId + "|" + packageName, new byte[16], new byte[16], "FS|");
        cipher.isHashValid();
    }

    public String encode(String value) {
        return cipher.encryptString(value);
    }

    public String decode(String value) {
        return cipher.decryptString(value);
    }
}
