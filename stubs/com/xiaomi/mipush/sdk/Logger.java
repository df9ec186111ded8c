package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

/**
 * Stand-in for the Xiaomi push SDK's log switch (not served by any registry): the SDK writes its log
 * to the logger set here.
 */
public class Logger {

    static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface logger) {
        Logger.logger = logger;
    }

    static void log(String content) {
        if (logger != null) {
            logger.log(content);
        }
    }
}
