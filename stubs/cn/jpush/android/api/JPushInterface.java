package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the JPush SDK (not served by any registry); its push service is not rebuilt. init
 * registers the app and setAlias names it; push plays the service: a message sent to the registered
 * alias shows a notification, and opening it broadcasts NOTIFICATION_OPENED to the app's receivers.
 */
public class JPushInterface {

    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

    private static boolean debugMode;
    private static Context registered;
    private static String alias;
    private static int notificationId;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        registered = context.getApplicationContext();
    }

    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
    }

    public static String getAlias() {
        return alias;
    }

    /**
     * The service receives a message for alias: on a registered app with that alias it shows a
     * notification whose opening is broadcast to the app. Returns the notification's id, or 0 when
     * nothing was delivered.
     */
    public static synchronized int push(String alias, String message) {
        if (registered == null || alias == null || !alias.equals(JPushInterface.alias)) {
            return 0;
        }
        Intent opened = new Intent(ACTION_NOTIFICATION_OPENED);
        opened.addCategory(registered.getPackageName());
        opened.setPackage(registered.getPackageName());
        opened.putExtra(EXTRA_ALERT, message);
        int id = ++notificationId;
        PendingIntent open = PendingIntent.getBroadcast(registered, id, opened, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(registered)
                .setSmallIcon(registered.getApplicationInfo().icon)
                .setContentText(message)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) registered.getSystemService(Context.NOTIFICATION_SERVICE)).notify("jpush", id, notification);
        return id;
    }
}
