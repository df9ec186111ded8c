package com.huawei.hms.support.api.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.security.SecureRandom;

/**
 * Stand-in for the Huawei HMS push API (not served by any registry); the push service is not rebuilt.
 * getToken on a connected client issues a token and, as HMS does, also hands it to the app's
 * PushReceiver (REGISTRATION). push plays the service: a message for the issued token shows a
 * notification; opening it starts the app's launch activity, as the service does, and is broadcast
 * to the app's PushReceiver (CLICK).
 */
public class HuaweiPush {

    public static final Object PUSH_API = "HuaweiPush.API";

    private static final String ACTION_OPENED = "com.huawei.hms.push.stand-in.OPENED";

    private static Context registered;
    private static Context listening;
    private static String token;
    private static int notificationId;

    public static class HuaweiPushApi {

        public static PendingResult<TokenResult> getToken(final HuaweiApiClient client) {
            return new PendingResult<TokenResult>() {
                @Override
                public TokenResult await() {
                    if (!client.isConnected()) {
                        return new TokenResult(907135001, null);
                    }
                    synchronized (HuaweiPush.class) {
                        if (token == null) {
                            byte[] bytes = new byte[16];
                            new SecureRandom().nextBytes(bytes);
                            StringBuilder hex = new StringBuilder();
                            for (byte b : bytes) {
                                hex.append(String.format("%02x", b));
                            }
                            token = hex.toString();
                        }
                        registered = client.getContext();
                    }
                    Intent intent = new Intent(PushReceiver.ACTION_REGISTRATION);
                    intent.setPackage(registered.getPackageName());
                    intent.putExtra(PushReceiver.EXTRA_TOKEN, token);
                    registered.sendBroadcast(intent);
                    return new TokenResult(0, token);
                }
            };
        }
    }

    /**
     * The service receives a notification message for token: on the app that holds that token it
     * shows a notification whose opening reaches the app's PushReceiver. Returns its id, or 0.
     */
    public static synchronized int push(String token, String message) {
        if (registered == null || token == null || !token.equals(HuaweiPush.token)) {
            return 0;
        }
        if (listening != registered) {
            registered.registerReceiver(opened, new IntentFilter(ACTION_OPENED), Context.RECEIVER_NOT_EXPORTED);
            listening = registered;
        }
        int id = ++notificationId;
        Intent click = new Intent(ACTION_OPENED);
        click.setPackage(registered.getPackageName());
        click.putExtra("pushNotifyId", id);
        click.putExtra("pushMsg", message);
        PendingIntent open = PendingIntent.getBroadcast(registered, id, click, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(registered)
                .setSmallIcon(registered.getApplicationInfo().icon)
                .setContentText(message)
                .setContentIntent(open)
                .build();
        ((NotificationManager) registered.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
        return id;
    }

    /** The service's side of an opened notification: it brings up the app, then tells its PushReceiver. */
    private static final BroadcastReceiver opened = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
            context.sendBroadcast(new Intent(intent).setAction(PushReceiver.ACTION_CLICK));
        }
    };
}
