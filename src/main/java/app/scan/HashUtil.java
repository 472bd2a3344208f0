package app.scan;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utilities to calculate hex digests of byte arrays and files.
 */

public final class HashUtil
{
	static private final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	public static String sha1(byte[] data) {
		return digest(data, "SHA-1");
	}

	/**
	 * Returns null for null input or an unsupported algorithm; callers must handle null.
	 */
	private static String digest(final byte[] data, final String algorithm)
	{
		String hashString = null;

		if (data != null) {
			try {
				final MessageDigest digestor = MessageDigest.getInstance(algorithm);

				digestor.update(data);
				hashString = toHex(digestor.digest());
			} catch (NoSuchAlgorithmException ex) {
				// ignore.
			}
		}
		return hashString;
	}

	/**
	 * Any read or algorithm error yields null instead of a partial digest; the finally block
	 * closes the stream only when the normal close was skipped.
	 */
	private static String digestFile(final String path, final String algorithm)
	{
		String hashString = null;

		if (path != null) {
			FileInputStream fhnd = null;
			try {
				fhnd = new FileInputStream(path);
				final MessageDigest digestor = MessageDigest.getInstance(algorithm);
				final byte[] buf = new byte[8192];
				int len;
				// read returns -1 at end of stream; a return of 0 cannot occur for a non-empty
				// buffer, so the loop ends only at end of file.
				while ((len = fhnd.read(buf)) > 0) {
					digestor.update(buf, 0, len);
				}
				fhnd.close();
				fhnd = null;

				byte[] hashBytes = digestor.digest();

				// Convert hash bytes to string
				hashString = toHex(hashBytes);
			}
			catch (NoSuchAlgorithmException exSha) {
				// ignore.
			}
			catch (IOException exFile) {
				// ignore.
			}
			finally {
				if (fhnd != null) try {
					fhnd.close();
				} catch (IOException e) {
					e.getMessage();
				}
			}
		}
		return hashString;
	}

	protected static String sha1OfFile(File file)
	{
		String hashString = null;
		if (file != null) {
			hashString = digestFile(file.getAbsolutePath(), "SHA-1");
		}
		return hashString;
	}

	protected static String sha256OfFile(File file)
	{
		return (file == null)? null : digestFile(file.getAbsolutePath(), "SHA-256");
	}

	/**
	 * Malformed input yields null; e.g. two decoded bytes 0x0A 0xFF give "0aff".
	 */
	protected static String hexOfBase64(String base64Data)
	{
		String hexString = null;
		if (base64Data != null) {
			try {
				hexString = HashUtil.toHex(Base64.decode(base64Data, Base64.DEFAULT));
			} catch (IllegalArgumentException e) {	      // probably "bad base64-encoded character"
			}
		}
		return hexString;
	}

	/**
	 * Transform an array of basic bytes to a hex String value.
	 *
	 * @param rawBuf an array of basic byte values.
	 * @return The lower-case hex string.
	 */
	private static String toHex(final byte[] rawBuf)
	{
		// Two hex characters per byte, so a 20-byte SHA-1 gives 40 characters and a 32-byte
		// SHA-256 gives 64.
		char[] hexBuf = new char[rawBuf.length * 2];
		for (int j = 0; j < rawBuf.length; j++) {
			// mask to avoid sign extension of the byte
			int v = rawBuf[j] & 0xFF;
			hexBuf[j * 2] = HEX_DIGITS[v >>> 4];		// high nibble
			hexBuf[j * 2 + 1] = HEX_DIGITS[v & 0x0F];	// low nibble
		}
		return new String(hexBuf);
	}
}
