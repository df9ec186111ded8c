/*
 * A missing extras bundle becomes an empty one, so callbacks get null or false values instead of
 * failing; every CLICK becomes NOTIFICATION_OPENED, and other actions are dropped.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Huawei HMS push receiver (not served by any registry): it turns the service's
 * broadcasts into the callbacks the app overrides.
 */
public abstract class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";
    public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";
    static final String EXTRA_TOKEN = "device_token";

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            onToken(context, extras.getString(EXTRA_TOKEN), extras);
        } else if (ACTION_RECEIVE.equals(action)) {
            onPushMsg(context, extras.getByteArray("msg_data"), extras);
        } else if (ACTION_CLICK.equals(action)) {
            onEvent(context, Event.NOTIFICATION_OPENED, extras);
        } else if (ACTION_PUSH_STATE.equals(action)) {
            onPushState(context, extras.getBoolean("push_state"));
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onPushState(Context context, boolean pushState) {
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }
}
