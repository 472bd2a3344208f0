/*
 * Checks that the quick-tips screen shows a non-empty title and its own description for each tip
 * type the loop passes to UiHelper.openQuickTips. On each pass, the tips activity is built from
 * the intent the host activity just started, so it receives exactly the extras the helper wrote.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.telteno.ms.AppState;
import com.telteno.ms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class QuickTipsActivityTest {

    @Before
    public void restart() {
        // AppState is reset before each test so values set by an earlier test cannot change what
        // this one sees.
        AppState.restart();
        AppState.markInstallationChecked();
    }

    @Test
    public void eachQuickTipShowsItsTitleAndOwnText() {
        Activity host = Robolectric.buildActivity(SafeWelcomeActivity.class).setup().get();
        Set<String> texts = new HashSet<>();
        // the types the app's pages open: browsing, antivirus, parental control, app privacy, finder
        for (int type : new int[] {0, 1, 4, 6, 7}) {
            UiHelper.openQuickTips(host, type, null);
            QuickTipsActivity tips = Robolectric.buildActivity(QuickTipsActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            assertFalse(((TextView) tips.findViewById(R.id.quick_tips_balloon_title_textview)).getText().toString().isEmpty());
            texts.add(((TextView) tips.findViewById(R.id.quick_tips_balloon_description_textview)).getText().toString());
        }
        // The descriptions go into a set, so identical texts collapse into one entry. Five entries
        // for five types means no two types share a description; a repeated text would leave four.
        assertEquals(5, texts.size());
    }
}
