/*
 * Looks up this app's own PackageInfo and returns either its versionCode as a string or its
 * versionName.
 */
package com.misanix.family.version_update;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 当前安装的版本号和版本名
 */
public class GetVersionCode {

    public static String getVersionCode(Context context) {
        return String.valueOf(packageInfo(context).versionCode);
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            // A failed lookup becomes an unchecked exception, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
