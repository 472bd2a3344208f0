/*
 * Runs the measurement tasks against a MeasurementProxy that wraps a MeasurementService. It checks
 * that only a changed consent string updates an app, and that storing a property with a value and
 * then without one sets it and then clears it. The proxy is built per test instance, so
 * updatedApps and the stored properties start empty in each test.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.measurement.internal.zzn;
import com.google.android.gms.measurement.internal.zzz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTasksTest {
    private final MeasurementProxy proxy = new MeasurementProxy(new MeasurementService());

    /**
     * ˊ holds the package string that later shows up in updatedApps, and ʼॱ holds the given
     * consent string.
     */
    private static zzn app(String consent) {
        zzn request = new zzn();
        request.ˊ = "org.example.app";
        request.ʼॱ = consent;
        return request;
    }

    @Test
    public void onlyAChangedConsentUpdatesTheApp() {
        new ConsentUpdateTask(proxy, app("G111")).run();
        new ConsentUpdateTask(proxy, app("G111")).run();
        new ConsentUpdateTask(proxy, app("G100")).run();
        // Three runs make two entries: the first G111 counts as a change, the repeated G111 does
        // not, and G100 does.
        assertEquals(List.of("org.example.app", "org.example.app"), proxy.service.updatedApps);
    }

    @Test
    public void aPropertyWithAValueIsKeptAndOneWithoutClearsIt() throws Exception {
        zzz property = new zzz();
        property.name = "plan";
        property.origin = "app";
        property.ˏ.value = "premium";
        new EventStoreTask(proxy, property, app("G1")).run();
        assertEquals("premium", new UserPropertyCallable(proxy, app("G1"), "plan", "app").call());
        // The same property object is stored again with a null value, and that removes the stored
        // value, so the lookup returns null.
        property.ˏ.value = null;
        new EventStoreTask(proxy, property, app("G1")).run();
        assertNull(new UserPropertyCallable(proxy, app("G1"), "plan", "app").call());
    }
}
