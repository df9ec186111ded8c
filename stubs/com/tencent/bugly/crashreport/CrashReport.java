package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Tencent Bugly's CrashReport. The served SDK runs under Robolectric, but at start it
 * uploads to its own fixed server, which no run may reach (see README). This one keeps what the app
 * hands it: the app id, the user and the user data.
 */
public class CrashReport {

    private static String appId;
    private static String userId;
    private static final Map<String, String> userData = new HashMap<>();

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        CrashReport.appId = appId;
    }

    public static void setUserId(Context context, String userId) {
        CrashReport.userId = userId;
    }

    public static void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }

    public static String getUserId() {
        return userId;
    }
}
