package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Stand-in for the Xiaomi push SDK's message (not served by any registry).
 */
public class MiPushMessage implements Serializable {

    private final String content;
    private final String alias;

    MiPushMessage(String content, String alias) {
        this.content = content;
        this.alias = alias;
    }
}
