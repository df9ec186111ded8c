/*
 * An event object carrying one tag string, which is set at construction and can be changed through
 * setTAG.
 */
package com.misanix.family.bean;

/* ****************************************
 *         消息通知事件实体
 *
 ****************************************/
public class MessageNumberEvent {

    private String TAG; //标记

    public MessageNumberEvent(String TAG) {
        this.TAG = TAG;
    }

    public String getTAG() {
        return TAG;
    }

    public void setTAG(String TAG) {
        this.TAG = TAG;
    }
}
