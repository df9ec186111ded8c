package com.meizu.cloud.pushsdk;

import android.content.Context;

/**
 * Stand-in for the Meizu push SDK (not served by any registry); its push service is not rebuilt.
 * register accepts the app; the app declares no Meizu receiver, so nothing is delivered to it.
 */
public class PushManager {

    private static String registeredPackage;

    public static void register(Context context, String appId, String appKey) {
        registeredPackage = context.getPackageName();
    }
}
