package app.scan;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

/**
 * Whether the app has been activated, that is, whether a licence state is stored.
 */
public final class ActivationState {
    private static volatile boolean activated;

    private ActivationState() {
    }

    public static void loadState() {
        activated = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getContext()).getState() != ServiceState.Undefined;
    }

    public static boolean isActivated() {
        return activated;
    }
}
