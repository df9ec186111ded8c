/*
 * Upgrade-check reply holding the newest version code, the package address and the release notes.
 * force 1 makes the update mandatory, and phone limits that to one number. versionCode is text, so
 * parse it before comparing it numerically.
 */
package com.misanix.family.bean;

/**
 * 版本更新：app/upgradeByNameAndType 的返回
 */
public class UPVersion {
    private String versionCode; //最新版本号
    private String appPath; //安装包地址
    private String content; //更新内容
    private int force; //1：强制更新
    private String phone; //只对这个手机号强制更新

    public String getVersionCode() {
        return versionCode;
    }

    public String getAppPath() {
        return appPath;
    }

    public String getContent() {
        return content;
    }

    public int getForce() {
        return force;
    }

    public String getPhone() {
        return phone;
    }
}
