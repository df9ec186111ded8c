/*
 * Broadcast receiver that turns connectivity-change broadcasts into NetEvent posts on the default
 * EventBus and ignores any other action it receives.
 */
package com.misanix.family.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misanix.family.bean.NetEvent;

import de.greenrobot.event.EventBus;

/**
 * 网络变化时发出 NetEvent（聊天页据此显示“网络不可用”）
 */
public class NetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A null active network counts as no connection; the connected guard on the next two
            // flags also keeps info.getType() from being called on null.
            boolean connected = info != null && info.isConnected();
            EventBus.getDefault().post(new NetEvent(connected,
                    connected && info.getType() == ConnectivityManager.TYPE_MOBILE,
                    connected && info.getType() == ConnectivityManager.TYPE_WIFI));
        }
    }
}
