/*
 * Checks that a LearnMoreConfig built with no pages reports nothing for slot 0: hasPages and
 * isPageListEmpty both return false, and a locale lookup returns null.
 */
package app.scan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LearnMoreConfigTest {

    @Test
    public void withoutPagesNoSlotHasAnEntry() {
        // this build gives no pages
        LearnMoreConfig pages = new LearnMoreConfig();
        assertFalse(pages.hasPages(0));
        // isPageListEmpty is false as well, so with no list at all it is not simply the opposite
        // of hasPages.
        assertFalse(pages.isPageListEmpty(0));
        assertNull(pages.findEntry(0, "pt-BR"));
    }
}
