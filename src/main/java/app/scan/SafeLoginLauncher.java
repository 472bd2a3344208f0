/*
 * Two public entry points each pick a SafeLoginState and pass it to one private start method.
 * start builds the explicit intent, adds the state extra and launches the activity from whatever
 * context it is given.
 */
package app.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;
import com.telteno.ms.ui.safelogin.SafeLoginCommon.SafeLoginState;

/**
 * Opens the Safe sign-in screen ({@link SafeLoginActivity}) in the state a flow needs. The state
 * goes in the extra {@link #EXTRA_LOGIN_STATE}.
 */
public final class SafeLoginLauncher {
    /** Intent extra of the {@link SafeLoginState} the sign-in screen starts in. */
    public static final String EXTRA_LOGIN_STATE = "safe.login.state";

    private SafeLoginLauncher() {
    }

    /**
     * Opens the Safe portal: its home page when the user has signed in, the sign-in page
     * otherwise. A null context (a detached fragment) opens nothing.
     */
    public static void startSafeFlow(Context context) {
        // Signed-in means a non-empty stored Safe user UUID. TextUtils.isEmpty treats a null
        // setting like an empty one, so both lead to STATE_LOGIN.
        boolean signedIn = !TextUtils.isEmpty(
                ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_USER_UUID));
        start(context, signedIn ? SafeLoginState.STATE_SHOW_HOMEPAGE : SafeLoginState.STATE_LOGIN);
    }

    /** Opens the sign-in screen to sign in as another Safe user. */
    public static void startSafeSwitchUser(Context context) {
        // There is no sign-in check here: the switch-user state is used whatever the stored UUID
        // is.
        start(context, SafeLoginState.STATE_SWITCH_USER);
    }

    private static void start(Context context, SafeLoginState state) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, SafeLoginActivity.class);
        intent.putExtra(EXTRA_LOGIN_STATE, state);
        // Starting an activity from a context that is not an activity, such as the application or
        // a service, needs FLAG_ACTIVITY_NEW_TASK, or Android throws. An activity context keeps
        // the screen in that activity's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
