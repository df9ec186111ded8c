package com.xiaomi.mipush.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Xiaomi push SDK (not served by any registry); its push service is not rebuilt.
 * Like the real one it answers by broadcasts to the app's PushMessageReceiver: registerPush
 * completes a moment later (register); setAlias succeeds (code 0) only on a registered app with a
 * non-empty alias, and fails otherwise (set-alias, code 70000001). push plays the service: a message
 * for the alias shows a notification, and opening it reaches the receiver as a click.
 */
public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";

    private static Context app;
    private static boolean registered;
    private static String alias;
    private static int notificationId;
    private static final Handler service = new Handler(Looper.getMainLooper());

    public static void registerPush(final Context context, String appId, String appKey) {
        app = context.getApplicationContext();
        service.post(new Runnable() {
            @Override
            public void run() {
                registered = true;
                Logger.log("register " + app.getPackageName());
                answer(new MiPushCommandMessage(COMMAND_REGISTER, 0));
            }
        });
    }

    public static void setAlias(final Context context, final String alias, String category) {
        final boolean ok = registered && alias != null && !alias.isEmpty();
        if (ok) {
            MiPushClient.alias = alias;
        }
        app = context.getApplicationContext();
        service.post(new Runnable() {
            @Override
            public void run() {
                Logger.log("set-alias " + alias + (ok ? " ok" : " failed"));
                answer(new MiPushCommandMessage(COMMAND_SET_ALIAS, ok ? 0 : 70000001L));
            }
        });
    }

    public static String getAlias() {
        return alias;
    }

    /**
     * The service receives a notification message for alias: on the registered app with that alias
     * it shows a notification whose opening reaches the receiver. Returns its id, or 0.
     */
    public static synchronized int push(String alias, String content) {
        if (!registered || alias == null || !alias.equals(MiPushClient.alias)) {
            return 0;
        }
        MiPushMessage message = new MiPushMessage(content, alias);
        Intent arrived = new Intent(PushMessageReceiver.ACTION_MESSAGE_ARRIVED);
        arrived.setPackage(app.getPackageName());
        arrived.putExtra(PushMessageReceiver.EXTRA_MESSAGE, message);
        app.sendBroadcast(arrived);
        Intent clicked = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        clicked.setPackage(app.getPackageName());
        clicked.putExtra(PushMessageReceiver.EXTRA_MESSAGE, message);
        clicked.putExtra(PushMessageReceiver.EXTRA_CLICKED, true);
        int id = ++notificationId;
        Notification notification = new Notification.Builder(app)
                .setSmallIcon(app.getApplicationInfo().icon)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(app, id, clicked, PendingIntent.FLAG_IMMUTABLE))
                .build();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify("mipush", id, notification);
        return id;
    }

    private static void answer(MiPushCommandMessage command) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(app.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, command);
        app.sendBroadcast(intent);
    }
}
