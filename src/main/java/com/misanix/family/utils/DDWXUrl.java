/*
 * Central table of server addresses: base URLs for the app API, video, file upload and download,
 * image and push servers, a set of login endpoints, and relative API paths. Every field except
 * http_path is public static and not final, so any code can repoint it at run time. http_path is
 * final, but that fixes only the array reference, not its three entries.
 */
package com.misanix.family.utils;

public class DDWXUrl {
    public static int Flage = 1;
    /**
     * Relative paths ending in ? carry no host, so a caller adds a base URL in front and appends a
     * query string directly after them.
     */
    public static String uploadInfo = "app/uploadInfo?";
    public static String single_bus_location = "track/getBusLocationByMachineIdAndStudentId?";
    public static String bus_teachers = "track/getBusTeachersByMachineId?";
    public static String school_track = "track/getBusLocationByStudentId?";//班车轨迹

    public static String getSystemTime = "camera/getSystemTime";

    public static String app_url = "http://app.school.example:38083/";
    /**
     * Built once when the class loads, so a later change to app_url leaves video_trial unchanged.
     */
    public static String video_trial = app_url + "camera/tryProductView?";
    public static String IP = "chat.school.example";
    public static int Port = 38985;

    //播放摄像头的视频
    public static String play_carmera = "http://video.school.example:38085/";
    //联系人拨打电话链接的视频 get方式
    public static String linkman_contacts = "http://app.school.example:38083/camera/getCameraByStudentId?";
    // 登录
    public final static String[] http_path = {
            "http://login-a.cloud.example:8001/MasterController/LogicalServices",
            "http://login-b.cloud.example:8001/MasterController/LogicalServices",
            "http://203.0.113.10:8001/MasterController/LogicalServices"};

    //视频
    public static String uploading_vodia = "http://fdfsput.school.example:58080/FdfsHttp/fdfs_uploadFile.action?"; //上传视频
    public static String download_voice = "http://fdfsget.school.example:80/";//获取语音
    public static String uploading_icon = "http://img.school.example:54869/";//获取图片和上传图片到服务器

    //查询是不是有最新的版本
    public static String uploading_video = "http://fdfsput.school.example:58080";//获得上传文件的
    public static String detection_versions = "http://app.school.example:38083/app/upgradeByNameAndType";
    public static String secret_key = "YOUR_SECRET_KEY";//密约

    public static String allocServer = "http://push.school.example:9999/";

    public static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAuwJzaihfQ/ilo2zkTqMpaf3HY6JJWlk5iRRcL9fneyuNSi4iBAHxxUpIdhnTap/F4V7zinvvao4/nCxIGLmAggKX6A6hBrhZnUTzl9qUwUeQmtN1CvCl15oqvIt7JjnqjAhLSJj8ygQ80t842oVP3IFApb9hEH2otqSPXNLLJwIDAQAB";
}
