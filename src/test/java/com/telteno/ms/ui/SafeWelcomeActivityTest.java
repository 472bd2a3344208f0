/*
 * Tests the three choices on the welcome screen. Creating an account and logging in both start
 * SafeLoginActivity for a result and differ in the create-account flag and in whether the referrer
 * is passed on. Entering a key opens WelcomeScreenActivity and closes the welcome screen.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafeWelcomeActivityTest {

    @Before
    public void restart() {
        AppState.restart();
        AppState.markInstallationChecked();
    }

    @Test
    public void eachChoiceOpensTheScreenTheCodeNames() {
        // The screen is opened with a referrer and an attribution id, as it would be when reached
        // from the EULA. Only the create-account path is expected to forward the referrer.
        Intent fromEula = new Intent(RuntimeEnvironment.getApplication(), SafeWelcomeActivity.class)
                .putExtra("safe.referrer", "utm_source=store").putExtra("safe.attribution.id", "a1");
        SafeWelcomeActivity welcome = Robolectric.buildActivity(SafeWelcomeActivity.class, fromEula).setup().get();

        welcome.findViewById(R.id.safe_create_account).performClick();
        Intent create = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals(SafeLoginActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(create.getBooleanExtra("safe.create.account", false));
        assertEquals("utm_source=store", create.getStringExtra("safe.referrer"));

        welcome.findViewById(R.id.safe_login).performClick();
        Intent login = shadowOf(welcome).getNextStartedActivityForResult().intent;
        // The default here is the opposite of the expected value, so a missing flag would fail the
        // check. A null referrer shows that the login path did not copy it.
        assertFalse(login.getBooleanExtra("safe.create.account", true));
        assertNull(login.getStringExtra("safe.referrer"));

        // The key entry is tested last because it finishes the welcome screen. The two
        // result-based starts before it run while the screen is still open.
        welcome.findViewById(R.id.enter_key).performClick();
        assertEquals(WelcomeScreenActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
