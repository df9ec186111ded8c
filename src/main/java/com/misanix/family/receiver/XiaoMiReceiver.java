package com.misanix.family.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.misanix.family.utils.SPUtils;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class XiaoMiReceiver extends PushMessageReceiver {

    private static final String TAG = "XiaoMiReceiver";
    /**
     * Stored in every callback because retryAlias reads it when it retries the alias.
     */
    private Context context;
    /**
     * Counts alias retries. Static, because each broadcast reaches a new receiver instance.
     */
    private static int aliasRetries = 0;

    // 用来接收透传消息
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        this.context = context;
    }

    // 通知栏消息被点击时拉起应用
    @SuppressLint("NewApi")
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        this.context = context;
        try {
            Log.i(TAG, "拉起");
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.misanix.family");
            context.startActivity(intent);
        } catch (Exception e) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.misanix.family");
            context.startActivity(intent);
            Toast.makeText(context, "没有安装", Toast.LENGTH_LONG).show();
        }

    }

    //用来接收服务器发来的通知栏消息
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        this.context = context;
    }

    //用来接收客户端向服务器发送命令消息后返回的响应；设置别名失败时重试
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        this.context = context;
        String command = message.getCommand();

        if ("set-alias".equals(command)) {
            // Any nonzero result code for set-alias counts as a failure and triggers a retry.
            if (message.getResultCode() != 0L) {
                retryAlias(aliasRetries);
            }
        }
    }

    //用来接收注册结果
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        this.context = context;
    }

    /**
     * Sets the alias again to the stored ChatUserId while number is below 3. Called with
     * aliasRetries, this allows at most three retries.
     */
    public void retryAlias(int number) {
        if (number < 3) {
            String chatUserId = (String) SPUtils.get(context, "ChatUserId", "");
            MiPushClient.setAlias(context, chatUserId, null);
            aliasRetries++;
        }
    }

}
