/*
 * Tests the app's Play services client layer. ClientBuilderImpl builds a BaseGmsClientImpl from
 * ClientSettings. AvailabilityResolver checks Play services against each client's minimum APK
 * version and keeps the results by version. The client constructor refuses scopes that grow during
 * expansion. JUnit makes a new instance per test, so each test gets its own settings and scope
 * set.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.accounts.Account;
import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GmsClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Set<Scope> scopes = Collections.singleton(new Scope("profile"));
    /**
     * The same one-scope set is passed twice; the third test relies on the constructor comparing
     * the expanded scopes with it.
     */
    private final ClientSettings settings = new ClientSettings(new Account("parent@example.com", "com.example"), scopes, scopes);

    @Test
    public void theCommonApiClientIsResolvedAgainstPlayServicesAndTheAnswerKept() {
        BaseGmsClientImpl<?> client = (BaseGmsClientImpl<?>) new ClientBuilderImpl().buildClient(context, Looper.getMainLooper(), settings, null, new ApiClient.ConnectionCallbacks() { }, new ApiClient.OnConnectionFailedListener() { });
        // assertSame: the client hands back the very Account object held by the settings.
        assertSame(settings.getAccount(), client.getAccount());

        AvailabilityResolver resolver = new AvailabilityResolver();
        // basement's check finds no Play store or services on this device, and the answer is kept
        int result = resolver.resolveAvailability(context, client);
        assertNotEquals(0, result);
        // resolutionCache is keyed by the client's minimum APK version and holds the same value
        // that was returned.
        assertEquals(result, resolver.resolutionCache.get(client.getMinApkVersion()));
    }

    @Test
    public void aNewerAvailableVersionSettlesOlderOnesAndEachResultIsKept() {
        List<Integer> checked = new ArrayList<>();
        // The stub records each version it is asked about and answers 2 above 12, otherwise 0.
        AvailabilityResolver resolver = new AvailabilityResolver((c, version) -> {
            checked.add(version);
            return version > 12 ? 2 : 0;
        });
        assertEquals(0, resolver.resolveAvailability(context, clientNeeding(12)));
        // Version 10 is never checked: the earlier 0 for version 12 already settles any lower
        // requirement.
        assertEquals(0, resolver.resolveAvailability(context, clientNeeding(10)));
        assertEquals(2, resolver.resolveAvailability(context, clientNeeding(14)));
        // The repeat for 14 comes from the cache, so checked ends as exactly [12, 14]: 12 checked,
        // 10 settled, 14 checked once.
        assertEquals(2, resolver.resolveAvailability(context, clientNeeding(14)));
        assertEquals(List.of(12, 14), checked);
    }

    @Test
    public void aClientMayNotExpandItsScopes() {
        // The subclass adds "email" to the set it is given, and the constructor throws
        // IllegalStateException, so a client that returns more scopes than the settings hold is
        // refused when it is built.
        assertThrows(IllegalStateException.class, () -> new BaseGmsClientImpl<IInterface>(context, Looper.getMainLooper(), 0, settings, new ApiClient.ConnectionCallbacks() { }, new ApiClient.OnConnectionFailedListener() { }) {
            @Override
            protected Set<Scope> expandScopes(Set<Scope> set) {
                Set<Scope> expanded = new HashSet<>(set);
                expanded.add(new Scope("email"));
                return expanded;
            }
        });
    }

    private Api.Client clientNeeding(int version) {
        return new Api.Client() {
            @Override
            public boolean requiresGooglePlayServices() {
                return true;
            }

            @Override
            public int getMinApkVersion() {
                return version;
            }
        };
    }
}
