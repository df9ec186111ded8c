/*
 * Holds int codes the app compares against: push-provider types, result and UI event codes,
 * chat-screen events, social notification kinds numbered from 100, and one code at 200. Values
 * repeat both across and inside groups, for example 1 is both HuaWei and SUCCEED, 5 is both
 * CHAT_MSG and FORWARD, and 8 is both ATTENDANCE and CHAT_FUNCTION_ISGONE, so a receiver can tell
 * codes apart only when it knows which group it expects.
 */
package com.misanix.family.utils;

public class CommonConstantUtils {
    //进行推送的类型
    public static final int JiGuang = 0; //极光推送
    public static final int HuaWei = 1; //华为推送
    public static final int XiMi = 2; //小米推送
    public static final int MeiZu = 3; //魅族推送

    //成功与失败
    public static final int SUCCEED = 1;//成功
    public static final int ATTENDANCE = 8;//刷卡
    public static final int BE_BEING_DOWNLOAD = 20;//下载
    public static final int CANCEL_DELETE = 18; //取消删除
    public static final int CANCEL_SEND_VOICE = 16;//取消发送语音
    public static final int COMPILE_REFRESH_DATA = 0;//编译刷新数据
    public static final int CONFIM_DELETE = 19; //确认删除
    public static final int HAVE_NEW_VERSIONS = 17;//有新版本
    public static final int NOTIFYCATION_AND_MESSAGE = 3; //通知和信息
    /**
     * This group also uses negative codes (-28, -40, -49), so a test such as code > 0 does not by
     * itself mean success or a known event.
     */
    public static final int NOT_OPENED_VIDEO = -28;//未打开的视频
    public static final int PROMPT = 4;
    public static final int SEND_VOICE_NO_SUCCEED = 15;//发送语音不成功
    public static final int SEND_VOICE_SUCCEED = 14; //发送语音成功
    public static final int TRACHER_SEND_NOTIFYCATION = 9; //讯息
    public static final int TRIAL_VIDEO = -40;//试用视频
    public static final int VIDEO_STOP = -49;//视频停止

    //文本内容的聊天
    public static final int CHAT_FUNCTION_ISGONE = 8; //功能隐藏
    public static final int CHAT_MSG = 5; //聊天信息
    public static final int CHAT_MSG_SUCCEED = 2; //聊天消息成功
    public static final int CHAT_NO_NETWORK = 11; //没有网络
    public static final int CHAT_PULLTO_REFRESH = 6; //下拉刷新
    public static final int CHAT_RECOVER_PULL = 9; //启用下拉
    public static final int CHAT_REFRESH_DATA = 1; //聊天刷新数据
    public static final int CHAT_SEND_SUCCEED = 10; //消息发送成功
    public static final int CHAT_SEND_UNSUCCESSFUL = 7; //消息发送不成功
    public static final int CHAT_VOICE_TIME_SHORT = 13; //语音时间短
    public static final int CHAT_YES_NETWORK = 12; //有网络
    public static final int FORWARD = 5; //前进
    public static final int MESSAGE = 2;//短信

    //动态内容部分
    public static final int COMMENT_LIKE = 102; //评论点赞
    /**
     * Social codes 100 to 109 form one unbroken block that overlaps no code used in the other
     * groups.
     */
    public static final int DYNAMIC_LIKE = 103;//动态点赞
    public static final int DYNAMIC_MESSAGE = 109; //动态消息
    public static final int ENTRT_MESSAGE = 107;  //入口消息
    public static final int ENTRT_RREPLY = 108;
    public static final int INVITE_MESSAGE = 105; //邀请消息
    public static final int INVITE_RREPLY_MESSAGE = 106; // 邀请回复消息
    public static final int JOB_COMMENT = 104; //职业评论
    public static final int JOB_LIKE = 101; //职业点赞
    public static final int MESSAGE_LIKE = 100;//留言赞

    /**
     * Sits alone at 200, outside the 100 to 109 block.
     */
    public static final int INFORM_TALL = 200; //通知
}
