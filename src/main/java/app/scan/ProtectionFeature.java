/*
 * Lists protection features, each paired with two boolean resources: enabledResId for the free
 * tier and secondaryResId for the full tier. isEnabled asks whether either version offers a
 * feature. isActive combines LicenseTier.fromSubscription, which maps DeviceLimitState's effective
 * state to NONE, FREE or FULL, with feature-specific settings. grantsAccess reads the resource
 * matching that tier, so a feature can be licensed in one tier and not the other. FINDER and
 * PARENTAL_CONTROL also refresh FeatureFlags before reading backend state.
 */
package app.scan;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.parentalcontrol.ParentalControlSettings;

/**
 * Enumerates the protection features offered by the application. Each feature has one
 * availability flag for the free version and one for the full version of the application.
 */
public enum ProtectionFeature {
    /**
     * Active whenever the current tier's resource is true; no user setting is consulted.
     */
    APPLICATION_PRIVACY(R.bool.is_free_application_privacy_available, R.bool.is_application_privacy_available) {
        @Override
        public final boolean isActive(Context context) {
            return LicenseTier.fromSubscription().grantsAccess(context, this);
        }
    },

    FINDER(R.bool.is_free_finder_available, R.bool.is_finder_available) {
        @Override
        public final boolean isActive(Context context) {
            // Returns early for an unlicensed tier, before FeatureFlags is refreshed.
            if (!LicenseTier.fromSubscription().grantsAccess(context, this)) {
                return false;
            }

            FeatureFlags.refresh();

            // The backend counts as present if the flags report activation or a
            // SAFE_ACTIVATION_CODE is stored.
            boolean has7Backend = FeatureFlags.isActivated()
                    || !TextUtils.isEmpty(ApplicationSettings.getInstance().getString(
                            ApplicationSettings.Key.SAFE_ACTIVATION_CODE));

            // The literal is non-empty, so isEnabled is true and the result equals has7Backend.
            boolean isEnabled = !"https://activation.example/activate/v2/".isEmpty();

            return !isEnabled || has7Backend;
        }
    },

    ANTI_VIRUS(R.bool.is_free_antivirus_available, R.bool.is_antivirus_available) {
        @Override
        public final boolean isActive(Context context) {
            if (!LicenseTier.fromSubscription().grantsAccess(context, this)) {
                return false;
            }

            ApplicationSettings store = ApplicationSettings.getInstance();

            // Both scan-on-install and scan-on-storage-mount must be on; either one off makes the
            // feature inactive.
            boolean isEnabled = store.getBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION) &&
                    store.getBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED);

            return isEnabled;
        }

    },

    BROWSING_PROTECTION(R.bool.is_free_browsing_protection_available, R.bool.is_browsing_protection_available) {
        @Override
        public final boolean isActive(Context context) {
            // The && short-circuits, so the license is read only when the setting is on.
            return ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)
                    && LicenseTier.fromSubscription().grantsAccess(context, this);

        }
    },

    BANKING_PROTECTION(R.bool.is_free_banking_protection_available, R.bool.is_banking_protection_available) {
        @Override
        public final boolean isActive(Context context) {
            // Reads the same ENABLE_BROWSING_PROTECTION key as BROWSING_PROTECTION; only the
            // license resources differ.
            return ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)
                    && LicenseTier.fromSubscription().grantsAccess(context, this);
        }
    },

    PARENTAL_CONTROL(R.bool.is_free_parental_control_available, R.bool.is_parental_control_available) {
        @Override
        public final boolean isActive(Context context) {
            boolean accessibilityEnabled = true;
            FsAccessibility.isSupported();
            // Accessibility counts as off only if the user enabled it once and the service is now
            // disabled; a user who never enabled it keeps true.
            if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE)
                    && !FsAccessibility.isServiceEnabled(context)) {
                // accessibility was enabled once but is now off
                accessibilityEnabled = false;
            }
            Object[] states = {LicenseTier.fromSubscription().grantsAccess(context, this),
                    ParentalControlSettings.getInstance().isParentalControlEnabled(),
                    FSMSPasswordUtility.hasMasterPassword(),
                    DeviceAdminHelper.getInstance().isAdminEnabled(),
                    accessibilityEnabled
            };

            // Needs license, parental control, device admin and the accessibility rule above, but
            // not yet the master password.
            boolean isValidWithoutMasterPassword = LicenseTier.fromSubscription().grantsAccess(context, this) &&
                    ParentalControlSettings.getInstance().isParentalControlEnabled() &&
                    DeviceAdminHelper.getInstance().isAdminEnabled() && accessibilityEnabled;
            FeatureFlags.refresh();

            // The literal is non-empty, so this depends only on
            // HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING.
            boolean has7Backend = !"https://%1$s.gateway.example/client-api/v3/clients/me/products/parental".isEmpty()
                    && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);

            // Signed in, the master password is not required; otherwise it must also exist.
            return has7Backend ? isValidWithoutMasterPassword
                    : isValidWithoutMasterPassword && FSMSPasswordUtility.hasMasterPassword();
        }
    },

    YOUNITED(R.bool.is_free_younited_available, R.bool.is_younited_available) {
        @Override
        public final boolean isActive(Context context) {
            return LicenseTier.fromSubscription().grantsAccess(context, this);
        }
    };

    /**
     * Free-tier resource, read by FREE.grantsAccess and isEnabled.
     */
    public final int enabledResId;
    /**
     * Full-tier resource, read by FULL.grantsAccess and isEnabled.
     */
    public final int secondaryResId;

    /**
     * Indicates whether the feature is available in the free or the full version.
     *
     * @param context context object
     * @return {@code true} if either availability flag of the feature is set
     */
    public final boolean isEnabled(Context context) {
        // Example: free false and full true gives true; the current tier is not considered here.
        return context.getResources().getBoolean(enabledResId) ||
                context.getResources().getBoolean(secondaryResId);
    }

    /**
     * Indicates whether the feature is active, i.e. whether the protection offered
     * by this feature has been activated.
     *
     * @param context context object
     * @return {@code true} if the protection provided by this feature is activated.
     */
    public abstract boolean isActive(Context context);

    ProtectionFeature(int enabledResId, int secondaryResId) {
        this.enabledResId = enabledResId;
        this.secondaryResId = secondaryResId;
    }

    /**
     * Different tiers of license supported by the application, based on the user's subscription status.
     */
    public enum LicenseTier {
        NONE {
            @Override
            public final boolean grantsAccess(Context context, ProtectionFeature feature) {
                // Every feature is refused without reading any resource.
                return false;
            }
        },
        FREE {
            @Override
            public final boolean grantsAccess(Context context, ProtectionFeature feature) {
                return context.getResources().getBoolean(feature.enabledResId);
            }
        },
        FULL {
            @Override
            public final boolean grantsAccess(Context context, ProtectionFeature feature) {
                return context.getResources().getBoolean(feature.secondaryResId);
            }
        };

        LicenseTier() { }

        /**
         * Trial, Valid, Subscribed and Resigned map to FULL; Undefined and Expired map to NONE;
         * Free maps to FREE; any other state throws.
         */
        public static LicenseTier fromSubscription() {
            DeviceLimitState state = DeviceLimitState.getInstance();
            switch (state.getEffectiveState()) {
                case Trial:
                case Valid:
                case Subscribed:
                case Resigned:
                return FULL;
                case Undefined:
                return NONE;
                case Free:
                return FREE;
                case Expired:
                // Expired also refreshes FeatureFlags before returning NONE.
                FeatureFlags.refresh();
                return NONE;
                default:
                throw new IllegalStateException("Unknown subscription status");
            }
        }

        public abstract boolean grantsAccess(Context context, ProtectionFeature feature);
    }
}
