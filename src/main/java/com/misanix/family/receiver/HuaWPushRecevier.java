/*
 * Handles Huawei push callbacks. A non-empty token is saved in MyService.token. When a
 * notification or one of its buttons is opened, the notification named by pushNotifyId is
 * cancelled, and every event is then passed to the superclass.
 */
package com.misanix.family.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.misanix.family.service.MyService;
import com.huawei.hms.support.api.push.PushReceiver;

public class HuaWPushRecevier extends PushReceiver {
    public static final String ACTION_UPDATEUI = "action.updateUI";
    private static final String TAG = "HuaWPushRecevier";

    @Override
    public void onToken(Context context, String token, Bundle extras){
        // An empty token is ignored, so it never replaces a token already saved.
        if (!token.isEmpty()) {
            Log.i(TAG, "token="+token);
            MyService.token = token;
        }
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            new String(msg, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
    }

    /**
     * 消息点击事件回调接口
     */
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            // getInt returns the default 0 when pushNotifyId is missing, and in that case nothing
            // is cancelled.
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
        }
        extras.getString("pushMsg");
        super.onEvent(context, event, extras);
    }
}
