package app.scan;

import java.util.Map;

/**
 * Feature flags with per-flag values, bulk application from a disabled-features map, and listeners
 * of their changes.
 */
public interface FeatureFlags2
{
        void putFlag(String flag, boolean allowed);

        int getValue(String flag);

        boolean applyFlags(boolean defaultAllow, Map<String, Boolean> disabledFeatures);

        boolean addListener(MessageCallback listener);
        boolean removeListener(MessageCallback listener);
}
