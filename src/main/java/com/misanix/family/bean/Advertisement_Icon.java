/*
 * Holder for the splash-screen advertisement reply: state says whether an ad exists, and the
 * nested Ad gives its countdown, kind, image and landing page. With no setters or constructor
 * arguments, the fields can only be filled by a reflective JSON parser that matches the field
 * names.
 */
package com.misanix.family.bean;

/**
 * 启动页广告：ad/ad 的返回 {"state":1,"ad":{"transition":3,"type":0,"resource":"图片地址","url":"落地页"}}
 */
public class Advertisement_Icon {
    private int state; //1：有广告
    private Ad ad;

    public int getState() {
        return state;
    }

    public Ad getAd() {
        return ad;
    }

    public static class Ad {
        private int transition; //倒计时秒数
        private int type; //0：图片
        private String resource; //图片地址
        private String url; //点击后打开的网页

        public int getTransition() {
            return transition;
        }

        public int getType() {
            return type;
        }

        public String getResource() {
            return resource;
        }

        public String getUrl() {
            return url;
        }
    }
}
