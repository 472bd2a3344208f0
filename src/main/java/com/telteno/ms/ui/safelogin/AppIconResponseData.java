/*
 * Carries one icon answer from SafeLoginViewModel's appIconData to SafeLoginActivity, which quotes
 * each of the three fields into a call of the page's onAppIcon function.
 */
package com.telteno.ms.ui.safelogin;

/**
 * The answer to the sign-in page's request for an app icon: the package and label it asked for,
 * and the icon as a PNG data URI (null when the package is not installed).
 */
final class AppIconResponseData {
    final String packageName;
    final String label;
    final String iconDataUri;

    AppIconResponseData(String packageName, String label, String iconDataUri) {
        this.packageName = packageName;
        this.label = label;
        this.iconDataUri = iconDataUri;
    }
}
