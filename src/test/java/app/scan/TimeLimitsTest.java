/*
 * Tests TimeLimitSchedule parsing and how the rule database evaluates one Monday schedule. It
 * checks whether a moment falls inside one of the day's periods and how many seconds remain until
 * the next period starts.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telteno.applicationcontrol.InvalidParameterException;
import com.telteno.ms.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeLimitsTest {

    /**
     * Moves the current week's calendar to Monday at the given hour and minute, with seconds set
     * to zero. Milliseconds are left as they were.
     */
    private static Calendar monday(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        return time;
    }

    @Test
    public void aDaysScheduleSaysWhetherItIsBedtimeAndWhenTheNextStarts() throws Exception {
        AppState.restart();
        AppControlDatabase rules = ProtectionManager.getInstance().getSyncManager();
        // the periods come in any order
        rules.setSchedule(new TimeLimitSchedule(Calendar.MONDAY,
                TimeLimitSchedule.parseTimeLimits("1400-1600, 0800-1200"), 7200, true, 0));
        assertTrue(rules.isWithinLimits(monday(9, 30)));
        // 16:00 counts as inside 1400-1600, so a period's end time is inclusive.
        assertTrue(rules.isWithinLimits(monday(16, 0)));
        assertFalse(rules.isWithinLimits(monday(13, 0)));
        // an hour to the afternoon's period
        assertEquals(3600, rules.getTimeOfDay(monday(13, 0)));
        // The result is -1 when the moment already lies inside a period, here 10:00 within
        // 0800-1200.
        assertEquals(-1, rules.getTimeOfDay(monday(10, 0)));
    }

    @Test
    public void badOrOverlappingPeriodsAreRefused() {
        // Each string breaks one rule: a three-digit start, two overlapping periods, a missing
        // end, an hour past 23, and a non-digit character.
        for (String periods : new String[] {"900-1000", "0800-1000,0900-1100", "0800", "2430-2500", "08a0-0900"}) {
            try {
                TimeLimitSchedule.parseTimeLimits(periods);
                // fail is reached only if parsing accepted the string, and the failure message
                // names that string.
                fail(periods);
            } catch (InvalidParameterException expected) {
                // refused
            }
        }
    }
}
