/*
 * Immutable EventBus payload posted by NetReceiver on connectivity changes. As NetReceiver builds
 * it, mobile and wifi can be true only when connected is true, and both are false for other
 * network types.
 */
package com.misanix.family.bean;

/* ****************************************
 *         网络变化事件实体
 *
 ****************************************/
public class NetEvent {

    private boolean connected; //是否有网络
    private boolean mobile; //移动网络
    private boolean wifi; //WIFI

    public NetEvent(boolean connected, boolean mobile, boolean wifi) {
        this.connected = connected;
        this.mobile = mobile;
        this.wifi = wifi;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isMobile() {
        return mobile;
    }

    public boolean isWifi() {
        return wifi;
    }
}
