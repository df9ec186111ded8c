/*
 * Keeps three notification settings as strings with plain accessors: message alerts, notification
 * sound and notification receipt.
 */
package com.misanix.family.bean;

/*****************************************
 *         通知提示
 *
 ******************************************/
public class NotificationAlerts {

    /**
     * The settings are strings rather than booleans, so callers must agree on the text that means
     * on or off; no value is checked here.
     */
    private String isReceiveMessageAlerts; //新消息提示
    private String isNotificationAlerts; //新通知声音开启
    private String isReceiveNotification; //通知接收设置

    public String getIsReceiveMessageAlerts() {
        return isReceiveMessageAlerts;
    }

    public void setIsReceiveMessageAlerts(String isReceiveMessageAlerts) {
        this.isReceiveMessageAlerts = isReceiveMessageAlerts;
    }

    public String getIsNotificationAlerts() {
        return isNotificationAlerts;
    }

    public void setIsNotificationAlerts(String isNotificationAlerts) {
        this.isNotificationAlerts = isNotificationAlerts;
    }

    public String getIsReceiveNotification() {
        return isReceiveNotification;
    }

    public void setIsReceiveNotification(String isReceiveNotification) {
        this.isReceiveNotification = isReceiveNotification;
    }
}
