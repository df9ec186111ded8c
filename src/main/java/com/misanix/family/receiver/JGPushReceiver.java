/*
 * Starts the app's launch activity when the JPush broadcast for an opened notification arrives.
 */
package com.misanix.family.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JGPushReceiver extends BroadcastReceiver {

    private static final String TAG = "JGPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.misanix.family");
                    context.startActivity(launchIntent);
                }
            } catch (Exception e) {
                // The catch repeats the same launch, so a failure in the first attempt is retried
                // once; an exception thrown here is not caught and leaves onReceive.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.misanix.family");
                context.startActivity(launchIntent);
            }
    }
}
