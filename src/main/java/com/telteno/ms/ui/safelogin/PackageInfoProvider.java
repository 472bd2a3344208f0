/*
 * Builds a lookup from package name to AppInfo for a list of installed packages, so a caller can
 * find an app's details by its name.
 */
package com.telteno.ms.ui.safelogin;

import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.scan.AppInfo;

class PackageInfoProvider {

    final Map<String, AppInfo> packageInfos;

    PackageInfoProvider(List<PackageInfo> packages) {
        packageInfos = new HashMap<>();
        for (final PackageInfo pkg : packages)
            packageInfos.put(pkg.packageName, new AppInfo(pkg));
    }
}
