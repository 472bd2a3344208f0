/*
 * Stores parental-control settings through SettingsBase: two on/off switches, a settings version,
 * and two maps from web-category code to a boolean, where false marks a category as blocked. One
 * map is edited locally by putFlag. The other is replaced by applyFlags, which empties the local
 * map in the same batch. getBlockedCategories reads the second map once the
 * HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING setting is true, and the first map otherwise. The shared
 * instance is created lazily and removes an older database on first use.
 */
package com.telteno.parentalcontrol;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.OrspCommon.OrspCategory;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.scan.ActivationState;
import app.scan.SettingsBase;
import app.scan.ValueProvider;
import app.scan.FeatureFlags2;
import common.LegacyParentalDb;

public final class ParentalControlSettings extends SettingsBase<ParentalControlSettings.ParentalControlKey> implements FeatureFlags2 {
    private static ParentalControlSettings instance = null;

    /**
     * With these 25 entries and the 8 listed as enabled in createDefaultSettings, 17 codes start
     * as false, so a fresh install blocks those 17 when their codes are distinct.
     */
    public static final OrspCategory[] defaultCategories = {
            OrspCategory.ADULT,
            OrspCategory.DRUGS,
            OrspCategory.ALCOHOL_AND_TOBACCO,
            OrspCategory.ABORTION,
            OrspCategory.CULTS,
            OrspCategory.DISTURBING,
            OrspCategory.OCCULTS,
            OrspCategory.SELFHARM,
            OrspCategory.GAMBLING,
            OrspCategory.HACKING,
            OrspCategory.ILLEGAL,
            OrspCategory.WAREZ,
            OrspCategory.VIOLENCE,
            OrspCategory.HATE,
            OrspCategory.DATING,
            OrspCategory.SHOPPING,
            OrspCategory.AUCTIONS,
            OrspCategory.WEAPONS,
            OrspCategory.MILITARY,
            OrspCategory.NEWS,
            OrspCategory.BLOGS,
            OrspCategory.CHAT,
            OrspCategory.FORUM,
            OrspCategory.SOCIAL_NETWORKING,
            OrspCategory.UNKNOWN
    };

    /**
     * Synchronized so that one instance is built and the old-database cleanup runs only on the
     * first call.
     */
    public static synchronized ParentalControlSettings getInstance() {
        if (instance == null) {
            instance = new ParentalControlSettings();

            // clear legacy database
            Context context = MobileSecurityApplication.getInstance();
            List<String> list = Arrays.asList(context.databaseList());
            // The old database's rows are deleted and its handle closed before the file itself is
            // removed.
            if (list.contains("ParentalControlSettings.db")) {
                LegacyParentalDb db = LegacyParentalDb.getInstance();
                db.deleteAll();
                db.close();
                MobileSecurityApplication.getInstance().deleteDatabase("ParentalControlSettings.db");
            }

            // A stored version of 0 or less is treated as unset and replaced by version 1,
            // serialized to a string like the other values.
            if (instance != null && instance.getInt(ParentalControlKey.SETTINGS_VERSION) <= 0) {
                instance.setString(ParentalControlKey.SETTINGS_VERSION, instance.serializer.serialize(1, int.class));
            }
        }

        return instance;
    }

    private ParentalControlSettings() {
        super(MobileSecurityApplication.getInstance(), "7ae370e7-31f1-40cf-9a17-d70c92243ef9", createDefaultSettings());
        registerKeys(ParentalControlKey.values());
    }

    public synchronized boolean isParentalControlEnabled() {
        return getBoolean(ParentalControlKey.PARENTAL_CONTROL_ENABLED);
    }

    public synchronized void setParentalControlEnabled(boolean status) {
        super.setString(ParentalControlKey.PARENTAL_CONTROL_ENABLED, serializer.serialize(status, boolean.class));
    }

    @Override
    public synchronized int getValue(String flagName) {
        // Returns -1 when no map is stored or the code has no entry, 1 for true and 0 for false;
        // for example, a code stored as false gives 0. Only the local CATEGORY_SETTINGS map is
        // read here.
        CategorySettings cached = get(ParentalControlKey.CATEGORY_SETTINGS, CategorySettings.class);

        int status = -1;
        if (cached != null && cached.CategoryStatuses != null) {
            Boolean value = cached.CategoryStatuses.get(flagName);
            status = (value == null) ? -1 : (value ? 1 : 0);
        }

        return status;
    }

    @Override
    public synchronized void putFlag(String flagName, boolean status) {
        CategorySettings cached = get(ParentalControlKey.CATEGORY_SETTINGS, CategorySettings.class);
        if (cached == null) {
            // With nothing stored, an empty map is used, so the first putFlag stores a map that
            // holds only that one code.
            cached = new CategorySettings();
        }

        // A new flag is always written; a known one only when it changes.
        Boolean cachedFlagValue = cached.CategoryStatuses.get(flagName);
        if (cachedFlagValue == null || cachedFlagValue != status) {
            cached.CategoryStatuses.put(flagName, status);

            set(ParentalControlKey.CATEGORY_SETTINGS, cached, CategorySettings.class);
        }
    }

    public synchronized Vector<String> getBlockedCategories() {
        // This flag alone picks the map; the other map is ignored even when it holds entries.
        boolean hasSignedIn = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
        if (hasSignedIn) {
            return collectBlockedCategories(ParentalControlKey.DIGI_PARENTING_CATEGORY_SETTINGS);
        }

        return collectBlockedCategories(ParentalControlKey.CATEGORY_SETTINGS);
    }

    private Vector<String> collectBlockedCategories(ParentalControlKey key) {
        Vector<String> requestedCategories = new Vector<>();

        // When no map is stored, the result is an empty vector rather than null.
        CategorySettings cachedCategoryStatuses = get(key, CategorySettings.class);
        if (cachedCategoryStatuses != null && cachedCategoryStatuses.CategoryStatuses != null) {
            Iterator<Map.Entry<String, Boolean>> iterator = cachedCategoryStatuses.CategoryStatuses.entrySet().iterator();

            // check the permitted value
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> pair = iterator.next();

                // Only false entries are collected; a code set to true is permitted and skipped.
                if (!pair.getValue()) {
                    requestedCategories.add(pair.getKey());
                }
            }
        }

        return requestedCategories;
    }

    public synchronized Map<String, Boolean> getCategoryStatuses() {
        return get(ParentalControlKey.CATEGORY_SETTINGS, CategorySettings.class).CategoryStatuses;
    }

    /**
     * Replaces the category control switch and the DIGI_PARENTING map in one batch, and resets the
     * local map to empty, so getValue then returns -1 for every code.
     */
    @Override
    public boolean applyFlags(boolean isControlEnabled, Map<String, Boolean> cachedCategoryStatuses) {
        // check activation state
        ActivationState.loadState();
        if ("https://%1$s.service.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
            return false;
        }

        boolean isUpdated = false;
        // Each beginBatch here is matched by exactly one commitBatch or rollbackBatch below.
        beginBatch();

        try {
            super.setString(ParentalControlKey.CATEGORY_CONTROL_ENABLED, serializer.serialize(isControlEnabled, boolean.class));

            CategorySettings categorySettings = new CategorySettings();
            categorySettings.CategoryStatuses = cachedCategoryStatuses;
            set(ParentalControlKey.DIGI_PARENTING_CATEGORY_SETTINGS, categorySettings, CategorySettings.class);

            set(ParentalControlKey.CATEGORY_SETTINGS, new CategorySettings(), CategorySettings.class);

            commitBatch();
            // isUpdated turns true only after the commit returns, so an exception from any write
            // or from the commit makes the finally block roll back and passes on to the caller.
            isUpdated = true;
        } finally {
            if (!isUpdated) {
                rollbackBatch();
            }

        }

        return isUpdated;
    }

    /**
     * Builds the values for keys not yet stored. The three boolean switches default to false, and
     * each code in defaultCategories maps to true only if it is in the enabled list; for example,
     * AUCTIONS maps to true and ADULT to false, so ADULT is blocked by default.
     */
    private static final Map<ParentalControlKey, Object> createDefaultSettings() {
        MobileSecurityApplication.getInstance();

        List<OrspCategory> defaultEnabledCategories = new ArrayList<OrspCategory>() {{
            add(OrspCategory.AUCTIONS);
            add(OrspCategory.SHOPPING);
            add(OrspCategory.BLOGS);
            add(OrspCategory.NEWS);
            add(OrspCategory.CHAT);
            add(OrspCategory.FORUM);
            add(OrspCategory.SOCIAL_NETWORKING);
            add(OrspCategory.UNKNOWN);
        }};

        CategorySettings settings = new CategorySettings();
        for (OrspCategory category : defaultCategories) {
            String code = category.code;
            boolean status = defaultEnabledCategories.contains(category);

            settings.CategoryStatuses.put(code, status);
        }

        return new HashMap<ParentalControlKey, Object>() {
            private boolean flag = false;

            {
                put(ParentalControlKey.PARENTAL_CONTROL_ENABLED, flag);
                put(ParentalControlKey.CATEGORY_CONTROL_ENABLED, flag);
                put(ParentalControlKey.CATEGORY_SETTINGS, settings);
                put(ParentalControlKey.IS_MS_PARENTAL_RULES_CLEARED_BY_BUG, flag);
            }
        };
    }

    public static final class CategorySettings {
        /**
         * Maps a category code to its status; collectBlockedCategories treats false as blocked and
         * true as allowed.
         */
        public Map<String, Boolean> CategoryStatuses;

        public CategorySettings() {
            // Starting with an empty map lets putFlag and createDefaultSettings add entries to a
            // new instance directly.
            CategoryStatuses = new HashMap<>();
        }
    }

    public void clearMsParentalRulesFlag(){
        // Writes false to this flag only; the switches, version and category maps are left
        // unchanged.
        super.setString(ParentalControlKey.IS_MS_PARENTAL_RULES_CLEARED_BY_BUG, serializer.serialize(Boolean.FALSE, boolean.class));
    }

    /**
     * Each key carries a fixed integer id, from 0 to 5, which getCode returns.
     */
    public enum ParentalControlKey implements ValueProvider {
        PARENTAL_CONTROL_ENABLED(0),
        CATEGORY_CONTROL_ENABLED(1),
        CATEGORY_SETTINGS(2),
        DIGI_PARENTING_CATEGORY_SETTINGS(3),
        SETTINGS_VERSION(4),
        IS_MS_PARENTAL_RULES_CLEARED_BY_BUG(5);

        private final int id;

        ParentalControlKey(int id) {
            this.id = id;
        }

        @Override
        public final int getCode() {
            return id;
        }
    }
}
