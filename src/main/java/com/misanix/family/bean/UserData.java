/*
 * Logged-in user as handed over by the H5 pages, with every field held as a string, ids included.
 * Values are read through getters only, and there are no setters, so a new login or a baby switch
 * means parsing a fresh instance.
 */
package com.misanix.family.bean;

/**
 * H5 登录用户（LoginUserModelData / ChangeBabyUserModelData 的 JSON）
 */
public class UserData {
    private String chatUserId; //聊天用户ID
    private String parentId; //用户父类ID
    private String nick; //昵称
    private String realName; //真实姓名
    /**
     * Held as text, so compare it with equals("1"), not as a number.
     */
    private String sex; //1：男性 2：女性
    private String sign; //签名
    private String studentId; //学生ID
    private String token; //token
    private String phoneNum; //手机号
    private String picturePath; //头像地址

    public String getChatUserId() {
        return chatUserId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getNick() {
        return nick;
    }

    public String getRealName() {
        return realName;
    }

    public String getSex() {
        return sex;
    }

    public String getSign() {
        return sign;
    }

    public String getStudentId() {
        return studentId;
    }

    public String getToken() {
        return token;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getPicturePath() {
        return picturePath;
    }
}
