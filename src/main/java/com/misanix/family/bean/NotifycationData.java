package com.misanix.family.bean;

/**
 * MPush 推送：{"msgType":3,"content":"[NotifycationContent 的 JSON 数组]"}
 */
public class NotifycationData {
    private int msgType; //2、3：通知 4：提示 5：应用事件
    private String content; //JSON 数组的文本

    public int getMsgType() {
        return msgType;
    }

    public String getContent() {
        return content;
    }
}
