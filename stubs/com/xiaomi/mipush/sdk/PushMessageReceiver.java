/*
 * Turns broadcasts into callbacks: an arrived-message action calls onNotificationMessageArrived; a
 * receive-message action with a command calls onCommandResult (after onReceiveRegisterResult for
 * register), else its message goes to the clicked or pass-through callback.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Xiaomi push SDK's receiver (not served by any registry): it turns the service's
 * broadcasts into the callbacks the app overrides.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_CLICKED = "clicked";
    static final String EXTRA_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
        } else if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND);
            MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
            if (command != null) {
                if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) {
                    onReceiveRegisterResult(context, command);
                }
                onCommandResult(context, command);
            } else if (message != null && intent.getBooleanExtra(EXTRA_CLICKED, false)) {
                onNotificationMessageClicked(context, message);
            } else if (message != null) {
                onReceivePassThroughMessage(context, message);
            }
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
