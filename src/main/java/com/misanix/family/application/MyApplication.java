/*
 * Sets up the app process at start. It stores itself as a static instance, starts APICloud, Bugly
 * crash reporting and the image loader, and fetches welcome-ad data when a login token is saved.
 * It then starts one push service chosen by the phone model. It also keeps a list of open
 * activities that can be finished together before the process exits, and reports whether the main
 * process is in the foreground. Huawei push reports back through the connection callbacks this
 * class implements, and the token is requested there on a separate thread.
 */
package com.misanix.family.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import cn.jpush.android.api.JPushInterface;

import com.misanix.family.utils.CommonConstantUtils;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.LogcatFileManager;
import com.misanix.family.utils.PhoneModelUtils;
import com.misanix.family.utils.SPUtils;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.meizu.cloud.pushsdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.bugly.crashreport.CrashReport;
import com.uzmap.pkg.openapi.APICloud;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the Huawei client callbacks so that the builder in initPush can register this
 * instance for connection and failure events.
 */
public class MyApplication extends MultiDexApplication implements HuaweiApiClient.ConnectionCallbacks,
        HuaweiApiClient.OnConnectionFailedListener {

    public static final String TAG = "MyApplication";

    /**
     * Holds activities registered through addActivity; it is created in onCreate, so the add and
     * remove calls rely on onCreate having run.
     */
    private List<Activity> activityList;
    private static MyApplication myApplication;
    // 华为推送的客户端
    public static HuaweiApiClient client;
    // 通知管理类
    public static NotificationManager notificationManager;

    // 设备型号（0：极光，1：华为，2：小米，3：魅族）
    public static int pushType = 0;
    // 设置魅族的 App ID / App Key
    public static String Mz_ID = "YOUR_MEIZU_APP_ID";
    public static String Mz_KEY = "YOUR_MEIZU_APP_KEY";
    // 启动页广告信息保存
    public static String welcomeData = null;

    // 创建应用程序
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance and isForeground can use the instance while the rest of onCreate
        // runs.
        myApplication = this;
        // 初始化APICloud
        APICloud.initialize(getApplicationContext());
        APICloudHttpClient.createInstance(getApplicationContext());
        // 启动Bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        // 初始化ImageLoader
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        // ImageLoader has to be initialised before any image request, so it is set up here with
        // default settings at process start.
        ImageLoader.getInstance().init(configuration);
        // 初始化创建集合
        activityList = new ArrayList<>();
        // 数据的初始化
        initData();
        // 推送初始化
        initPush();
    }
    // 获取当前实例
    public static MyApplication getInstance() {
        return myApplication;
    }
    // 数据的初始化
    private void initData() {
        try {
            // SPUtils returns the empty-string default when no token is saved, and in that case
            // the ad request is skipped.
            String token = (String) SPUtils.get(MyApplication.this, "Token", "");
            if (!token.isEmpty()) {
                // Any exception from this request is caught below and leaves welcomeData null.
                welcomeData = HttpUtils.welcomeData(DDWXUrl.app_url + "ad/ad", token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 推送的初始化
    private void initPush() {
        // 获取设备的类别 0极光，1华为，2小米，3魅族
        pushType = PhoneModelUtils.phoneModel();
        // Only the push service matching pushType starts; values outside 0 to 3 start none.
        switch (pushType) {
            case CommonConstantUtils.JiGuang:
                // 初始化推送 - 极光
                // 设置开启日志,发布时请关闭日志
                JPushInterface.setDebugMode(true);
                // 初始化 JPush
                JPushInterface.init(this);
                break;
            case CommonConstantUtils.HuaWei:
                // 初始化推送 - 华为
                client = new HuaweiApiClient.Builder(this).addApi(HuaweiPush.PUSH_API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
                // The result of connecting arrives through onConnected or onConnectionFailed on
                // this instance.
                client.connect();
                break;
            case CommonConstantUtils.XiMi:
                // 初始化推送 - 小米
                if (shouldInit()) {
                    MiPushClient.registerPush(this, APP_ID, APP_KEY);
                }
                // The replacement logger discards all Xiaomi SDK log output, including throwables.
                LoggerInterface newLogger = new LoggerInterface() {
                    @Override
                    public void setTag(String tag) {
                        // ignore
                    }

                    @Override
                    public void log(String content, Throwable t) {
                    }

                    @Override
                    public void log(String content) {
                    }
                };
                Logger.setLogger(this, newLogger);
                break;
            case CommonConstantUtils.MeiZu:
                // Registers with Meizu push using the ID and key held in the static fields above.
                PushManager.register(this, Mz_ID, Mz_KEY);
                break;
            default:
                break;
        }
    }

    private static final String APP_ID = "YOUR_MI_APP_ID";
    private static final String APP_KEY = "YOUR_MI_APP_KEY";

    // 是否运行在主进程中
    private boolean shouldInit() {
        // Returns true only when a running process entry has this process's pid and a name equal
        // to the package name; a null or empty process list gives false.
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        if (processInfos != null && processInfos.size() != 0) {
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 日志文件记录
    private void startLogcatManager() {
        String folderPath;
        // Logs go to a folder on external storage when it is mounted, and otherwise to the app's
        // private files directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DDcheck-log";
        } else {
            folderPath = getFilesDir().getAbsolutePath() + "/BDT-DDcheck-log";
        }
        LogcatFileManager.getInstance().start(folderPath);
    }
    private void stopLogcatManager() {
        LogcatFileManager.getInstance().stop();
    }

    /*****
     * 静态的Activity集合的增加(保存)
     **************************/
    public void addActivity(Activity activity) {
        // Skipping duplicates keeps each activity in the list once, so removeAllActivity finishes
        // it once.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    /*****
     * 静态的Activity集合的销毁（finish）
     **************************/
    public void removeAllActivity() {
        if (activityList != null) {
            // 遍历副本，removeActivity 会修改 activityList
            for (Activity ac : new ArrayList<>(activityList)) {
                removeActivity(ac);
            }
        }
        System.exit(0);// 将JVM退出

        // 获取当前应用程序的进程id
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    public void removeActivity(Activity activity) {
        // Only tracked activities are removed and finished; an activity that was never added is
        // left running.
        if (activityList.contains(activity)) {
            activityList.remove(activity);
            activity.finish();
        }
    }

    /**
     * 正在运行的APP是否有前台进程
     *
     * @return true，前台；false，后台
     **/
    public static boolean isForeground() {
        // Relies on myApplication, which is null until onCreate sets it.
        ActivityManager activityManager = (ActivityManager) myApplication.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = myApplication.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected() {
        // If the client is not connected yet, this reconnects and waits for the next onConnected
        // call instead of asking for a token.
        if (!client.isConnected()) {
            client.connect();
            return;
        }
        // await blocks until the token result arrives, so the request runs on a new thread rather
        // than the calling one.
        new Thread() {
            @Override
            public void run() {
                PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(MyApplication.client);
                TokenResult result = tokenResult.await();
                // A return code of 0 is the only case in which the token is read.
                if (result.getTokenRes().getRetCode() == 0) {
                    result.getTokenRes().getToken();
                }
            }
        }.start();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }
}
