/*
 * Each constant of this enum is one upgrade step. Its applyUpgrade compares the previous and
 * current app version and OS API level held in an UpgradeInformation, then adjusts shared
 * singletons such as ProtectionManager's sync manager, ApplicationSettings and
 * ParentalControlSettings. Several steps count an app version change only when a non-zero previous
 * version differs from the current one, so a previousAppVersion of 0 never triggers their
 * version-dependent work. Other steps check only the OS level or feature state, so they can act on
 * every call.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.parentalcontrol.ParentalControlSettings;
import com.telteno.parentalcontrol.ParentalControlSettings.CategorySettings;
import com.telteno.parentalcontrol.ParentalControlSettings.ParentalControlKey;

import app.scan.ActivationState;
import app.scan.ProtectionFeature;
import app.scan.NotificationManagerHelper;
import app.scan.ProtectionManager;

public enum UpgradeInformationHandler {

	APPLICATION_CONTROL() {
		@Override
		public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
			// Any OS API change, up or down, resets the sync manager. The same flag also triggers
			// the load below, so a reset is always followed by a reload in the same call.
			boolean androidSdkIntChanged = (upgradeInformation.previousOsApi != upgradeInformation.currentOsApi);
			if (androidSdkIntChanged) {
				ProtectionManager.getInstance().getSyncManager().reset();
			}

			// A zero previous version never counts as a change. Without an OS change, only a move
			// from a non-zero version, e.g. 100 to 101, causes a reload.
			boolean appVersionChanged = upgradeInformation.previousAppVersion != 0
					&& upgradeInformation.previousAppVersion != upgradeInformation.currentAppVersion;

			if (appVersionChanged || androidSdkIntChanged) {
				ProtectionManager.getInstance().getSyncManager().load();
			}
		}
	},

	SAFE_BROWSER() {
		@Override
		public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
			// Only enable for Android 6.0 (API 23) and up
			if (!ApplicationSettings.getInstance().getBoolean(Key.ENABLE_BROWSING_PROTECTION) || upgradeInformation.currentOsApi < 23) {
				return;
			}

			// We enable/start Safe Browsing only if the app is being updated and they had Android 5.1 or lower before
			if (upgradeInformation.previousOsApi < 23 && upgradeInformation.previousAppVersion != 0) {
				SafeBrowsingService.start();
			}
		}
	},

	FEATURE_INIT() {
		@Override
		public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
			// Protection is started only once the update information state has left Undefined.
			if (FsmsUpdateInformation.getInstance(context).getState() != ServiceState.Undefined) {
				// asyncOk holds for a zero or unchanged previous version. After a real version
				// change such as 100 to 101 it is false, so startProtection receives true as its
				// second argument.
				boolean asyncOk = upgradeInformation.previousAppVersion == 0
						|| upgradeInformation.previousAppVersion == upgradeInformation.currentAppVersion;
				ProtectionManager.getInstance().startProtection(true, !asyncOk);
			}
		}
	},

	BROWSER_HISTORY() {
		@Override
		public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {

			boolean appVersionChanged = upgradeInformation.previousAppVersion != 0
					&& upgradeInformation.previousAppVersion != upgradeInformation.currentAppVersion;

			// Browsing history is reset only on a version change from a non-zero previous version.
			// A restart with the same version keeps it.
			if (appVersionChanged) {
				ProtectionManager.getInstance();
				ProtectionManager.resetBrowsingHistory();
			}
		}
	},

	SETTINGS() {
		@Override
		public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
			ApplicationSettings applicationSettingsHelper = ApplicationSettings.getInstance();
			final boolean androidSdkIntChanged = (upgradeInformation.previousOsApi != upgradeInformation.currentOsApi);

			// The last known API is written only when it differs, so an unchanged API causes no
			// settings write.
			if (androidSdkIntChanged) {
				applicationSettingsHelper.setString(Key.LAST_KNOWN_OS_API_VERSION,
						applicationSettingsHelper.serializer.serialize(upgradeInformation.currentOsApi, int.class));
			}

			final int currentAppVersion = upgradeInformation.currentAppVersion;
			// APP_VERSION is compared with the stored value rather than with previousAppVersion.
			// It is therefore rewritten whenever the store is out of date, including when
			// previousAppVersion is 0.
			if (applicationSettingsHelper.getInt(Key.APP_VERSION) != currentAppVersion) {
				applicationSettingsHelper.setString(Key.APP_VERSION,
						applicationSettingsHelper.serializer.serialize(currentAppVersion, int.class));
			}

			boolean appVersionChanged = upgradeInformation.previousAppVersion != 0
					&& upgradeInformation.previousAppVersion != upgradeInformation.currentAppVersion;

			// The provisioning flag is cleared only after a real version change, and only when the
			// device is activated or has a stored activation code. PushService refuses all work
			// while this flag stays true.
			if (appVersionChanged) {
				if (applicationSettingsHelper.getBoolean(Key.IS_TENANT_ID_PROVISIONING_NEEDED)) {
					ActivationState.loadState();
					if (ActivationState.isActivated() || !TextUtils.isEmpty(
							ApplicationSettings.getInstance().getString(Key.SAFE_ACTIVATION_CODE))) {
						applicationSettingsHelper.setString(Key.IS_TENANT_ID_PROVISIONING_NEEDED,
								applicationSettingsHelper.serializer.serialize(Boolean.FALSE, boolean.class));
					}
				}
			}
		}
	},

	SAFE2_TO_SAFE3() {
		@Override
		public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
		}
	},

	CHECK_DIGIPARENTING_LOGIN() {
		@Override
		public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
			ActivationState.loadState();
			boolean isVcmRegistered = !"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/main".isEmpty();

			boolean appVersionChanged = upgradeInformation.previousAppVersion != 0
					&& upgradeInformation.previousAppVersion != upgradeInformation.currentAppVersion;

			if (isVcmRegistered && appVersionChanged) {
				ApplicationSettings appSettings = ApplicationSettings.getInstance();
				// Prompt users upgrading from an older version to sign in
				final boolean signedInRemoteAppControl = appSettings.getBoolean(Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL);
				// Example: an upgrade from 1719999999 qualifies; one from 1720000000 does not.
				final boolean upgradedFromOldSafe = (upgradeInformation.previousAppVersion < 1720000000);
				boolean showSignInTip = !signedInRemoteAppControl && upgradedFromOldSafe
						// Check if parental control is supported
						&& ProtectionFeature.PARENTAL_CONTROL.isActive(context);

				// This call runs on every qualifying version change, so it receives false as well
				// as true.
				ApplicationStartupDialogTypeProvider.setRequired(showSignInTip);
				if (showSignInTip) {
					new NotificationManagerHelper(MobileSecurityApplication.getContext()).show(-49);
					appSettings
							.addListener(ProtectionManager
									.getInstance());
				}
			}
		}
	},

	ACCESSIBILITY_FOR_PC() {
		@Override
		public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
			FsAccessibility.isSupported();
			final boolean accessibilityServiceEnabled = FsAccessibility.isServiceEnabled(context);
			// This step does not look at the app version. Whenever parental control is active on
			// API 23 or above and the accessibility service is off, it enables the sync manager
			// and starts ProtectionService.
			if (!accessibilityServiceEnabled && upgradeInformation.currentOsApi >= 23 && ProtectionFeature.PARENTAL_CONTROL.isActive(context)) {
				ProtectionManager.getInstance().getSyncManager().setEnabled(true);
				ProtectionService.start(context);
			}
		}
	},

	PARENTAL_CONTROL_SETTINGS() {
		@Override
		public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
			boolean appVersionChanged = upgradeInformation.previousAppVersion != 0
					&& upgradeInformation.previousAppVersion != upgradeInformation.currentAppVersion;

			if (appVersionChanged) {
				// Only previous versions below 1720000000 enter this block; e.g. 1710000000 does,
				// and 1720000000 does not.
				if (upgradeInformation.previousAppVersion < 1720000000) {
					ActivationState.loadState();
					boolean isVcmRegistered = !"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/main".isEmpty();

					if (isVcmRegistered) {
						ApplicationSettings appSettings = ApplicationSettings.getInstance();
						final boolean signedInDigiParenting = appSettings.getBoolean(Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
						if (signedInDigiParenting) {
							CosmosManager.init();
							CosmosManager.setEnabled(true);
							TrackingHelper.getInstance().trackEvent(68, true, "on update");
						}
					} else {
						ParentalControlSettings parentalControlSettings = ParentalControlSettings.getInstance();
						final String lastCategoryCode = OrspCommon.OrspCategory.CHAT.code;
						final boolean categorySettingsMissing = parentalControlSettings.getValue(lastCategoryCode) == -1;
						if (categorySettingsMissing) {
							CategorySettings categorySettings = new CategorySettings();
							final OrspCommon.OrspCategory[] defaultCategories = ParentalControlSettings.defaultCategories;

							for (int i = 0; i < 25; i++) {
								String categoryCode = defaultCategories[i].code;
								categorySettings.CategoryStatuses.put(categoryCode, false);
							}

							parentalControlSettings.set(ParentalControlKey.CATEGORY_SETTINGS, categorySettings, CategorySettings.class);
						}
					}
				}

				// This half-open range is checked independently of the block above and cannot
				// overlap it: 1770014660 qualifies, and 1780000000 does not.
				if (upgradeInformation.previousAppVersion >= 1770014660 && upgradeInformation.previousAppVersion < 1780000000) {
					if (ProtectionFeature.PARENTAL_CONTROL.isEnabled(context)) {
						ActivationState.loadState();
						boolean isVcmRegistered = !"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/main".isEmpty();
						if (!isVcmRegistered && ParentalControlSettings.getInstance().isParentalControlEnabled()
								&& !ProtectionManager.getInstance().getSyncManager().isDirty()) {
							ParentalControlSettings.getInstance().put(ParentalControlKey.IS_MS_PARENTAL_RULES_CLEARED_BY_BUG, true);
							TrackingHelper.getInstance().trackEvent(83);
						}
					}
				}
			}
		}
	};

	/**
	 * Each constant supplies its own body. Every step reads the version and API fields of
	 * upgradeInformation directly, without null checks.
	 */
	public abstract void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation);
}
