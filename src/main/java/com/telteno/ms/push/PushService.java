/*
 * Registers and unregisters this device with a push notification server as queued background work.
 * onHandleWork proceeds only when the tenant id is set and tenant provisioning is not pending,
 * then dispatches on the intent action. Register and check_register hand the device token to
 * register, while unregister posts an unsubscribe request for the stored token. Results update the
 * PUSH_CLIENT_ID setting and attach or detach the PushMessageProcessor receiver through
 * ProtectionManager.
 */
package com.telteno.ms.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.HashMap;
import java.util.Map;

import app.scan.ActivationState;
import app.scan.SecureBroadcastReceiver;
import app.scan.NotificationType;
import app.scan.ProtectionManager;
import app.PushCallback;
import app.PushRegistrar;
import app.PushUnregisterCallback;
import app.RequestFactory;

import org.apache.http.client.methods.HttpPost;

public class PushService extends JobIntentService {
	public static void enqueueWork(Context context, Intent work) {
		// All work is queued under one fixed job id, because JobIntentService expects the same id
		// for every enqueue of a given class.
		enqueueWork(context, PushService.class, 1005, work);
	}

	@Override
	public final void onHandleWork(Intent intent) {
		final String serverUrl = "https://notifications.example";
		final String tenantId = ApplicationSettings.getInstance().getString(Key.TENANT_ID);
		final String applicationId = "YOUR_PNS_APPLICATION_ID";

		// If any of server URL, tenant id or application id is empty, every action is skipped,
		// unregister included.
		boolean shouldRegister = !TextUtils.isEmpty(serverUrl) && !TextUtils.isEmpty(tenantId) && !TextUtils.isEmpty(applicationId);
		// The intent is dereferenced only inside the guarded block below, so this check protects
		// the getAction call.
		shouldRegister = shouldRegister && intent != null;
		// Nothing is sent while provisioning is pending. The SETTINGS upgrade step can clear this
		// flag.
		shouldRegister = shouldRegister && !ApplicationSettings.getInstance().getBoolean(Key.IS_TENANT_ID_PROVISIONING_NEEDED);

		if (shouldRegister) {

			final String action = intent.getAction();
			if ("register".equals(action)) {
				final String gcmToken = intent.getStringExtra("client_id");
				// The register action always contacts the server. check_register does so only when
				// register finds the token changed or the client id missing.
				register(gcmToken, true);
			} else if ("check_register".equals(action)) {
				final String gcmToken = intent.getStringExtra("client_id");
				register(gcmToken, false);
			} else if ("unregister".equals(action)) {

				PushRegistrar pushRegistrar = createRegistrar(this);

				PushCallback callback = new UnregisterCallback(this);

				String deviceToken = pushRegistrar.preferences.getString("deviceToken", "");
				// With no stored device token, the failure callback runs at once and no request is
				// sent.
				if ((deviceToken == null) || deviceToken.isEmpty()) {
					callback.onFailure(new RuntimeException("This device is not registered"));
				} else {

					String url = "unsubscribe";
					Map<String, String> entity = new HashMap<>();
					entity.put("device_token", deviceToken);
					entity.put("platform", "GCM");
					HttpPost request = RequestFactory.createPost(RequestFactory.buildUrl(pushRegistrar.baseUrl, url), entity);

					pushRegistrar.httpClient.send(request, new PushUnregisterCallback(pushRegistrar, callback));
				}

			}
		}
	}

	private static PushRegistrar createRegistrar(Context context) {

		String tenantId = ApplicationSettings.getInstance().getString(Key.TENANT_ID);
		// The tenant id is appended directly to the path, so an empty id produces a URL ending in
		// "/".
		// A run points the push server elsewhere with the system property push_server_url.
		String pushUrl = new StringBuilder(System.getProperty("push_server_url", "https://notifications.example/api/pns/client/register/v1/")).append(tenantId).toString();
		return new PushRegistrar(context, pushUrl, "YOUR_PNS_APPLICATION_ID");
	}

	private void register(String gcmToken, boolean forceRegister) {
		final boolean gcmTokenValid = !TextUtils.isEmpty(gcmToken);
		// A null or empty token returns without registering or attaching the receiver.
		if (!gcmTokenValid) {
			return;
		}

		PushRegistrar pushRegistrar = createRegistrar(this);
		final String pnsClientToken = ApplicationSettings.getInstance().getString(Key.PUSH_CLIENT_ID);
		final boolean hasTokenChanged = !gcmToken.equals(pushRegistrar.preferences.getString("deviceToken", ""));
		final boolean missingPnsToken = TextUtils.isEmpty(pnsClientToken);
		// Example: check_register with the same token as the stored deviceToken and a stored
		// client id gives false, so no request is made. A new token, a missing client id or a
		// forced call gives true.
		final boolean shouldRegister = forceRegister || hasTokenChanged || missingPnsToken;

		Object[] textArgs = new Object[]{forceRegister, gcmToken, pushRegistrar.preferences.getString("deviceToken", ""), pnsClientToken,};

		// The receiver is still attached when the server call is skipped, so messages are handled
		// after each check.
		if (!shouldRegister) {
			Context context = MobileSecurityApplication.getContext();
			SecureBroadcastReceiver receiver = new PushMessageProcessor();
			ProtectionManager.getInstance().registerFeatureReceiver(context, receiver, NotificationType.PUSH_BACKROUND);
			return;
		}

		PushCallback callback = new PushCallback() {
			@Override
			public final void onSuccess(Object o) {
				final String clientId = (String) o;
				(new Object[1])[0] = clientId;
				ActivationState.loadState();
				// Once the client id is stored, a later check_register with the same token skips
				// registration.
				ApplicationSettings.getInstance().setString(Key.PUSH_CLIENT_ID, clientId);
				onRegistrationDone();

				Context context = MobileSecurityApplication.getContext();
				SecureBroadcastReceiver receiver = new PushMessageProcessor();
				ProtectionManager.getInstance().registerFeatureReceiver(context, receiver, NotificationType.PUSH_BACKROUND);

				TrackingHelper.getInstance().trackEvent(66, "");
			}

			// On failure, only the error message is tracked. The receiver is not attached, and any
			// earlier client id is left as it was.
			@Override
			public final void onFailure(Throwable throwable) {
				(new Object[1])[0] = throwable.getMessage();
				TrackingHelper.getInstance().trackEvent(66, throwable.getMessage());
				onRegistrationDone();
			}
		};
		pushRegistrar.register(gcmToken, callback);
	}

	static void onRegistrationDone() {
	}

	static class UnregisterCallback implements PushCallback {
		private PushService service;

		UnregisterCallback(PushService push) {
			this.service = push;
		}

		@Override
		public final void onSuccess(Object o) {
			ActivationState.loadState();
			// Clear the stored client id and stop receiving push messages
			ApplicationSettings.getInstance().setString(Key.PUSH_CLIENT_ID, (String) null);
			Context context = MobileSecurityApplication.getContext();
			ProtectionManager.getInstance().unregisterFeatureReceiver(context, NotificationType.PUSH_BACKROUND);
		}

		@Override
		public final void onFailure(Throwable throwable) {
			(new Object[1])[0] = throwable.getMessage();
			PushService.onRegistrationDone();
		}
	}
}
