/*
 * Reply to a request to play the live video: state 1 allows playback, and on -1002 childName and
 * relation say who is already watching.
 */
package com.misanix.family.bean;

/**
 * video/playVideo 的回复：state 1 可以播放，-1002 已有家长在看（childName 的 relation）。
 */
public class PlayVideo {
    private int state;
    private String childName;
    private String relation;

    public int getState() {
        return state;
    }

    public String getChildName() {
        return childName;
    }

    public String getRelation() {
        return relation;
    }
}
