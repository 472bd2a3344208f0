/*
 * Holds static helpers for remote feature settings and the base type of one parsed setting; the
 * private constructor keeps it from being instantiated.
 */
package com.telteno.ms.settings.remote;

/**
 * Reads the values that features take from the remote settings file.
 */
public final class FeatureRemoteSettingHandler {

    private FeatureRemoteSettingHandler() {
    }

    /** One remote setting, with its value once parsed from the file's text. */
    public abstract static class RemoteSettingItem<E> {
        public E parsedValue;

        /** Parses the setting's text into parsedValue; false when the text is not a value of it. */
        public abstract boolean parseValue(String value);
    }

    /**
     * The whole number that a setting's XML holds as its text, such as "1" or "<value>1</value>";
     * null when there is none.
     */
    public static Integer parse(String xmlContent) {
        if (xmlContent == null) {
            return null;
        }
        try {
            // Tags are stripped and spaces trimmed before parsing, so "<value> 12 </value>" gives
            // 12, while text such as "abc" throws inside and ends as null.
            return Integer.valueOf(xmlContent.replaceAll("<[^>]*>", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
