/*
 * Exercises the master password through the validation call and the password utility, on
 * Robolectric so the app's settings store is available. A validation that returns 0 also stores
 * the password, which the utility then reports and verifies, and a null hash and salt pair clears
 * it again. Rejected input returns a string resource id and stores nothing. A third path stores a
 * precomputed PBKDF2 hash and its salt as Base64, marks the remote-settings password type and
 * verifies against that hash. Each test starts from a restarted app state, so no password carries
 * over between tests.
 */
package com.telteno.ms.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.telteno.ms.AppState;
import com.telteno.ms.settings.ApplicationSettings.Key;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import app.scan.SettingsXmlReader;

@RunWith(RobolectricTestRunner.class)
public class MasterPasswordTest {

    @Before
    public void restart() {
        // Resets app state before every test, which is why each test can assert that no master
        // password exists yet.
        AppState.restart();
    }

    @Test
    public void validPasswordIsStoredAndVerified() {
        assertFalse(FSMSPasswordUtility.hasMasterPassword());
        // A result of 0 means accepted; the same call also stores the password, as the next
        // assertion shows.
        assertEquals(0, SettingsXmlReader.validatePassword("s3cret", "s3cret"));
        assertTrue(FSMSPasswordUtility.hasMasterPassword());
        assertTrue(FSMSPasswordUtility.verifyMasterPassword("s3cret"));
        assertFalse(FSMSPasswordUtility.verifyMasterPassword("s3cre7"));
        // A null candidate verifies as false rather than throwing.
        assertFalse(FSMSPasswordUtility.verifyMasterPassword(null));

        // Null hash and null salt clear the stored password, and the call still reports success.
        assertTrue(FSMSPasswordUtility.setMasterPassword(null, null));
        assertFalse(FSMSPasswordUtility.hasMasterPassword());
        assertFalse(FSMSPasswordUtility.verifyMasterPassword("s3cret"));
    }

    @Test
    public void validatePasswordRejectsWeakOrMismatchedPasswords() {
        // Whitespace is rejected even though both entries match and are long enough.
        assertEquals(com.telteno.ms.R.string.password_error_whitespace, SettingsXmlReader.validatePassword("ab cde", "ab cde"));
        // Four characters are too short, while the five-character pairs below get past the length
        // check to later rules.
        assertEquals(com.telteno.ms.R.string.password_error_too_short, SettingsXmlReader.validatePassword("abcd", "abcd"));
        // A null first entry counts as too short, whatever the confirmation holds.
        assertEquals(com.telteno.ms.R.string.password_error_too_short, SettingsXmlReader.validatePassword(null, "abcd"));
        assertEquals(com.telteno.ms.R.string.password_error_mismatch, SettingsXmlReader.validatePassword("abcde", "abcdf"));
        // Repeated or sequential characters count as too simple even at the minimum length.
        assertEquals(com.telteno.ms.R.string.password_error_too_simple, SettingsXmlReader.validatePassword("aaaaa", "aaaaa"));
        assertEquals(com.telteno.ms.R.string.password_error_too_simple, SettingsXmlReader.validatePassword("12345", "12345"));
        // None of the rejected calls stored a password.
        assertFalse(FSMSPasswordUtility.hasMasterPassword());
    }

    @Test
    public void remoteSettingsPasswordIsCheckedWithPbkdf2() throws Exception {
        byte[] salt = "0123456789abcdef".getBytes("UTF-8");
        // 2500 iterations and a 128-bit key give a 16-byte hash; verification succeeds only if the
        // utility derives with the same algorithm, iteration count and key length.
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("remote-pw".toCharArray(), salt, 2500, 128)).getEncoded();

        // Hash and salt are passed in Base64 without line breaks, and the call reports success.
        assertTrue(FSMSPasswordUtility.setMasterPassword(Base64.encodeToString(hash, Base64.NO_WRAP),
                Base64.encodeToString(salt, Base64.NO_WRAP)));
        // The stored type is kept as an int, so it is compared against the enum's ordinal.
        assertEquals(ApplicationSettings.SharedPasswordType.PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT.ordinal(),
                ApplicationSettings.getInstance().getInt(Key.SHARED_MASTER_PASSWORD_TYPE));
        assertTrue(FSMSPasswordUtility.verifyMasterPassword("remote-pw"));
        assertFalse(FSMSPasswordUtility.verifyMasterPassword("remote-px"));
    }
}
