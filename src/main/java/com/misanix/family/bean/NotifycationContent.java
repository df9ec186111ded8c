/*
 * One entry of a push message's content array: type picks the kind of notice, and extra carries
 * data specific to that type, such as a millisecond time for check-ins. Values are only read here.
 */
package com.misanix.family.bean;

/**
 * MPush 推送内容的一条：type 8 打卡（extra 为毫秒时间），9 通知，100-109 点赞、邀请、申请
 */
public class NotifycationContent {
    private int type;
    private String title;
    private String content;
    private String name;
    private String extra;

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public String getExtra() {
        return extra;
    }
}
