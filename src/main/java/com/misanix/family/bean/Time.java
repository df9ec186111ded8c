/*
 * One open period for video viewing, as HH:mm text. isPlay is the only settable field and holds a
 * notice shown when the current time falls outside the period.
 */
package com.misanix.family.bean;

/**
 * 一个视频开放时段 {start_time, end_time}（HH:mm）；isPlay 不在时段内时是提示文字。
 */
public class Time {
    private String start_time;
    private String end_time;
    private String isPlay;

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getIsPlay() {
        return isPlay;
    }

    public void setIsPlay(String isPlay) {
        this.isPlay = isPlay;
    }
}
