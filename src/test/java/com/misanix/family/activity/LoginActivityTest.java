/*
 * Robolectric tests that drive LoginActivity's H5 page through its WebViewProvider bridge: the
 * test plays the page with send and reads what the shell sent back with received. Each test starts
 * the local HTTP, chat and push servers, resets static state so the activity initialises as in a
 * fresh process, and logs the page out afterwards. open must register MyService's binder before
 * building the activity, and most tests then log in as user 1005 and wait for that user's push
 * client. Results are checked through stored preferences, the push server's client list and acks,
 * the chat store, posted notifications, started activities and dialogs. exitOf stops System.exit
 * so that kick, forced-update and destroy paths can be asserted without ending the JVM.
 */
package com.misanix.family.activity;

import static com.misanix.family.activity.WelcomeActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.view.*;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.misanix.family.R;
import com.misanix.family.application.MyApplication;
import com.misanix.family.bean.ShowData;
import com.misanix.family.dao.SqlitUtils;
import com.misanix.family.net.ThreadHelper;
import com.misanix.family.service.MyService;
import com.misanix.family.unfinished.*;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.view.MovieRecorderView;
import com.mpush.client.MPushClient;
import com.tencent.bugly.crashreport.CrashReport;
import com.uzmap.pkg.openapi.WebViewProvider;

import cn.jpush.android.api.JPushInterface;
import localserver.LocalServers;
import localserver.StartServers;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Jobs 2 to 9: the H5 shell and what it joins: login, chat link, push, screens, settings, updates. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The Robolectric application cast to MyApplication; it serves preference reads and system
     * services such as notifications, audio and the activity manager.
     */
    private MyApplication app;
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;
    /**
     * The shell's page bridge; tearDown only logs out when it is set, and a test whose process has
     * already exited clears it.
     */
    private WebViewProvider page;

    @Before
    public void start() {
        LocalServers.start();
        MyApplication.welcomeData = null; // a new process
        // Static fields outlive a test in the same JVM, so the token, the shared page provider and
        // the first-init flag are reset here, and LoginActivity sets up as on a first launch.
        MyService.token = null;
        LoginActivity.webViewProvider = null;
        LoginActivity.firstInit = true;
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void logout() {
        // Null when open never ran, or when the test ended the process itself.
        if (page != null) {
            page.send("Logout", null); // the session ends as the page ends it
        }
    }

    /** WelcomeActivity opens the H5 shell. */
    private void open() {
        // The binder is registered before the activity is built, so a bind made while the activity
        // is being created resolves to a real MyService.
        hostMyService(app);
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
        page = login.getPage();
    }

    /** Robolectric binds no service by itself: as Android does, bindService gets MyService's binder. */
    public static void hostMyService(Context app) {
        Intent intent = new Intent(app, MyService.class);
        // create() runs the service's onCreate, and its onBind result is the binder Robolectric
        // will hand out for this intent.
        MyService service = Robolectric.buildService(MyService.class, intent).create().get();
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MyService.class), service.onBind(intent));
    }

    /** What the H5 page sends once its own login went through. */
    public static String user(String chatUserId, String studentId, String nick) throws Exception {
        // The other fields are derived from chatUserId. For "1005" parentId is "51005", token is
        // "tk-parent-1005" and phoneNum is "13800001005", and the first test expects that phone
        // number as the crash reporter's user id.
        JSONObject user = new JSONObject().put("chatUserId", chatUserId).put("parentId", "5" + chatUserId)
                .put("nick", nick).put("realName", "赵敏").put("sex", "2").put("sign", "大二班")
                .put("studentId", studentId).put("token", "tk-parent-" + chatUserId).put("phoneNum", "1380000" + chatUserId)
                .put("picturePath", LocalServers.base + "start/u" + chatUserId + ".png");
        return user.toString();
    }

    private void loginAs1005() throws Exception {
        open();
        page.send("LoginUserModelData", user("1005", "3002", "赵老师"));
        // Login counts as complete only when the local push server holds exactly one client for
        // 1005; waiting here keeps later pushes and chats from arriving before the link exists.
        waitFor(() -> MPushClient.of("1005").size() == 1, 20000);
    }

    /** Another user's chat message through the chat server, as that user's app sends it. */
    static void chat(long from, long to, String word) throws Exception {
        // Each frame on the chat socket is a 4-byte big-endian length followed by that many UTF-8
        // JSON bytes, and the receipt comes back framed the same way.
        try (Socket socket = new Socket(DDWXUrl.IP, DDWXUrl.Port)) {
            byte[] bytes = new JSONObject().put("type", 2).put("clientId", UUID.randomUUID().toString())
                    .put("uid", from).put("chatType", 1).put("thirdId", to).put("word", word)
                    .put("maxStreamIndex", 0).toString().getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(bytes.length);
            out.write(bytes);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] receipt = new byte[in.readInt()];
            in.readFully(receipt);
            // Requiring success in the receipt means the server has accepted the message before
            // the test goes on, so a later login or wait can find it.
            assertTrue(new String(receipt, StandardCharsets.UTF_8).contains("\"success\":true"));
        }
    }

    /** The last number the page got in SumOfMsgDataFromNative, -1 before any. */
    private int unreadTotal() {
        List<Object> totals = page.received("SumOfMsgDataFromNative");
        // The last entry wins. If the page got totals 3 and then 5, this returns 5.
        return totals.isEmpty() ? -1 : ((JSONObject) totals.get(totals.size() - 1)).optInt("number");
    }

    /** Waits until the app's background work queued so far has run, and what it posted too. */
    private static void drain() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind the background work already given to ThreadHelper. Once
        // it has counted down, idling the main looper runs the callbacks that work posted.
        ThreadHelper.getInstance().addThread(done::countDown);
        waitFor(() -> done.getCount() == 0, 20000);
        ShadowLooper.idleMainLooper();
    }

    private String pref(String key) {
        // The default "" means a key that was cleared or never written reads as "", which the
        // logout assertions rely on.
        return (String) SPUtils.get(app, key, "");
    }

    private String nextStarted() {
        // getNextStartedActivity consumes the intent it returns, so consecutive calls each see one
        // later start, and a call returns null once none is left.
        Intent next = shadowOf(login).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void loginStoresTheProfileAndStartsPushChatAndUploads() throws Exception {
        open();
        // The upload count is taken before login, so the wait can target exactly one new upload
        // and read it at this index.
        int uploads = StartServers.uploads.size();
        page.send("LoginUserModelData", user("1005", "3002", "赵老师"));
        assertEquals("1005", pref("ChatUserId"));
        assertEquals("1005", pref("client"));
        assertEquals("3002", pref("StudentId"));
        assertEquals("tk-parent-1005", pref("Token"));
        assertEquals("13800001005", CrashReport.getUserId());
        assertEquals("1005", JPushInterface.getAlias());
        assertTrue(new File(pref("UserPicture")).length() > 0);
        waitFor(() -> MPushClient.of("1005").size() == 1, 20000);
        waitFor(() -> StartServers.uploads.size() == uploads + 1, 20000);
        Map<String, String> sent = StartServers.uploads.get(uploads);
        assertEquals("tk-parent-1005", sent.get("token"));
        assertEquals(Build.MODEL, sent.get("phoneModel"));
        assertEquals("1.0", sent.get("version"));

        // Switching the child keeps the same chat user, so the student id and nick change while
        // the push connection stays as it is.
        page.send("ChangeBabyUserModelData", user("1005", "3001", "赵小红妈妈"));
        assertEquals("3001", pref("StudentId"));
        assertEquals("赵小红妈妈", pref("Nick"));
        // The pause gives a second push client time to register, if the switch were to start one.
        Thread.sleep(500);
        assertEquals("the push client is not started again", 1, MPushClient.of("1005").size());
    }

    @Test
    public void recentConversationsFillTheStoreAndTheUnreadTotalReachesThePage() throws Exception {
        // Both messages are sent before 1005 logs in; the chat server holds them until that user's
        // link connects.
        chat(1004, 1005, "明天带水彩笔");
        chat(1004, 1005, "谢谢配合");
        open();
        page.send("LoginUserModelData", user("1005", "3002", "赵老师"));
        waitFor(() -> unreadTotal() >= 2, 20000);
        ShowData teacher = null;
        for (ShowData row : SqlitUtils.getIntancet().initRecentlyMsg(app).select()) {
            // The loop keeps the last row written by 1004. If there is no such row, teacher stays
            // null and the assertions below fail with a NullPointerException.
            teacher = "1004".equals(row.getAuthorId()) ? row : teacher;
        }
        assertEquals("陈园长", teacher.getAuthorNick());
        assertEquals("谢谢配合", teacher.getWord());
        assertTrue(teacher.getNumber() >= 2);
    }

    private void settings(String messageAlerts, String notificationAlerts) throws Exception {
        // Only the two alert flags vary. The settings test shows them stored as Chat_Voice and
        // Notification_Voice.
        page.send("SystemSettings", new JSONObject().put("isReceiveMessageAlerts", messageAlerts)
                .put("isNotificationAlerts", notificationAlerts).put("isReceiveNotification", "Yes").toString());
    }

    @Test
    public void settingsAreStoredAndLogoutClearsTheUserAndStopsLinkAndPush() throws Exception {
        loginAs1005();
        settings("Yes", "No");
        assertEquals("Yes", pref("Chat_Voice"));
        assertEquals("No", pref("Notification_Voice"));
        assertEquals("Yes", pref("ReceiveNotification"));

        // Draining first lets login's background work finish, so none of it writes the user back
        // after the logout below.
        drain();
        page.send("Logout", null);
        assertEquals("", pref("ChatUserId"));
        assertEquals("", pref("StudentId"));
        assertEquals("", pref("UserPicture"));
        assertTrue(MPushClient.of("1005").isEmpty());
        drain();
        // The event count is taken after logout has fully drained. The message to 1005 that
        // follows must add no events even after a pause and another drain.
        int events = page.received().size();
        chat(1004, 1005, "放学了");
        Thread.sleep(1500);
        drain();
        assertEquals("the chat link no longer hands anything on", events, page.received().size());
    }

    /** The words of the stored private chat with partner, in the logged-in user's store. */
    private List<String> words(String partner) {
        List<String> words = new ArrayList<>();
        for (ShowData row : SqlitUtils.getIntancet().initSingleChat(app).select(partner, 0, 100)) {
            words.add(row.getWord());
        }
        return words;
    }

    private int recentNumber(String partner) {
        for (ShowData row : SqlitUtils.getIntancet().initRecentlyMsg(app).select()) {
            if (partner.equals(row.getAuthorId())) {
                return row.getNumber();
            }
        }
        // A partner with no row gives 0, so the waits on a count above 0 also prove the row
        // exists.
        return 0;
    }

    @Test
    public void afterLogoutTheNextUserGetsAllTheirMessagesAndNoneOfTheOldUsers() throws Exception {
        chat(1003, 1004, "园长您好"); // waits for 1004
        chat(1004, 1005, "收到请回复"); // 1005's stream index will pass the one waiting for 1004
        loginAs1005();
        waitFor(() -> recentNumber("1004") > 0, 20000);
        drain();
        // The unread count for 1004 at the end of the first session; it is compared when 1005
        // returns.
        int unread = recentNumber("1004");
        page.send("Logout", null);

        // The second user logs in on the same page without reopening the activity, so the shell's
        // own logout and re-login path is exercised.
        page.send("LoginUserModelData", user("1004", "3001", "陈园长"));
        waitFor(() -> words("1003").contains("园长您好"), 20000);
        // This message is addressed to the logged-out 1005. It must not show up in 1004's store,
        // because 1005's link should be closed.
        chat(1003, 1005, "给赵老师的私信");
        chat(1003, 1004, "还有一件事");
        waitFor(() -> words("1003").contains("还有一件事"), 20000);
        drain();
        assertFalse("the logged-out user's link is closed", words("1003").contains("给赵老师的私信"));

        page.send("Logout", null);
        page.send("LoginUserModelData", user("1005", "3002", "赵老师"));
        waitFor(() -> recentNumber("1003") > 0, 20000);
        drain();
        // An equal count shows that messages already delivered in the first session were not
        // delivered and counted again.
        assertEquals("a returning user gets nothing twice", unread, recentNumber("1004"));
    }

    /** The user leaves the app: its process is no longer in the foreground. */
    private void toBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // IMPORTANCE_CACHED gives the app's only listed process a background importance, so the
        // app treats itself as not in the foreground.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(info));
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // String.valueOf turns a missing text into "null" instead of throwing, so the contains
            // checks simply fail.
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    private static void push(int msgType, String content, int id) throws Exception {
        // The push payload is a JSON object with msgType and content, sent as UTF-8 bytes under
        // the given id; the ids come back as acks.
        MPushClient.push("1005", new JSONObject().put("msgType", msgType).put("content", content).toString()
                .getBytes(StandardCharsets.UTF_8), id);
    }

    @Test
    public void pushesReachThePageAndPostNotificationsInTheBackground() throws Exception {
        // A thread-safe list, because players may be created on app threads while the test thread
        // is counting them.
        final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every sound reports a 300 ms duration, so playback can complete while the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Robolectric starts the notification volume at 0, where NotificationVoice plays nothing.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // A ring is a player that started or finished playing; players that were only created or
        // released do not count.
        final Supplier<Long> rings = () -> players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED
                || p.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED).count();
        loginAs1005();
        settings("No", "Yes");
        toBackground();
        // A check-in time in epoch milliseconds, parsed in the default zone; the notification text
        // expected below shows it as 08:05.
        long checkIn = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-03-02 08:05").getTime();
        // Six notices of different types in one push. The like, invite and apply counters and the
        // four generic notifications asserted below are what this batch and the following prompt
        // push produce.
        String notices = "[{\"type\":8,\"name\":\"王小明\",\"extra\":\"" + checkIn + "\"},"
                + "{\"type\":9,\"name\":\"李老师\",\"title\":\"通知\",\"content\":\"明天春游\"},"
                + "{\"type\":100},{\"type\":101},{\"type\":105},{\"type\":107}]";
        MPushClient client = MPushClient.of("1005").get(0);
        push(3, notices, 7);
        push(4, "[{\"type\":1,\"content\":\"请及时缴费\"}]", 8);
        waitFor(() -> page.received("PromptsDataFromNative").size() == 1, 20000);
        // Both pushes are acked, in the order sent.
        assertEquals(Arrays.asList(7, 8), client.getAcks());
        assertEquals(notices, ((JSONObject) page.received("NoticeDataFromNative").get(0)).getString("notice"));
        assertEquals(2, SPUtils.get(app, "1005all_msg_like", 0));
        assertEquals(1, SPUtils.get(app, "1005all_msg_invite", 0));
        assertEquals(1, SPUtils.get(app, "1005all_msg_apply", 0));
        assertTrue(unreadTotal() >= 4);
        List<String> texts = notificationTexts();
        assertTrue(texts.toString(), texts.contains("王小明于08:05打卡成功"));
        assertTrue(texts.contains("李老师发来一条通知"));
        assertEquals(4, Collections.frequency(texts, "您有一条新消息未读"));
        chat(1004, 1005, "明早八点集合");
        waitFor(() -> notificationTexts().contains("明早八点集合"), 20000);
        // With message alerts off and notification alerts on, only the notice batch rings; the
        // chat message posts a notification silently.
        assertEquals("one ring for the notices, none for chat", 1L, (long) rings.get());

        settings("Yes", "Yes");
        chat(1004, 1005, "今天表现很好");
        waitFor(() -> notificationTexts().contains("今天表现很好"), 20000);
        assertTrue("and one for the chat message", rings.get() > 1);

        // After one msgType 2 push and one msgType 5 push, the page has one app event and a second
        // notice delivery.
        push(2, "[{\"type\":9}]", 9);
        push(5, "[{\"type\":200}]", 10);
        waitFor(() -> page.received("AppEventDataFromNative").size() == 1, 20000);
        assertEquals(2, page.received("NoticeDataFromNative").size());
    }

    @Test
    public void eachRingReleasesItsPlayerAtTheEndOfTheSoundOrAtOnceWhenSilent() throws Exception {
        final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        loginAs1005();
        settings("Yes", "No");
        toBackground();
        // The message arrives while the notification volume is still 0, so this ring's player is
        // expected to be released without playing.
        chat(1004, 1005, "静音时到达"); // the notification volume is still 0
        waitFor(() -> notificationTexts().contains("静音时到达"), 20000);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        chat(1004, 1005, "有声音时到达");
        waitFor(() -> notificationTexts().contains("有声音时到达"), 20000);
        // One second covers the 300 ms sound, so the audible player's completion runs and releases
        // it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the 300 ms sound ends
        assertTrue(players.size() >= 2);
        for (ShadowMediaPlayer player : players) {
            // END is the state after release(), so every player created is released, silent or
            // not.
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    /** Threads of scheduled executors, as MyService's push health checks run on. */
    private static long scheduledThreads() {
        // Each idle worker of a ScheduledThreadPoolExecutor has the delayed work queue in its
        // stack, so the count follows scheduled pools that are alive.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"))).count();
    }

    @Test
    public void aRepeatedLoginLeavesOneTokenPollAndLogoutEndsThePushHealthChecks() throws Exception {
        // The manufacturer is set before onCreate is called again, so the application starts as on
        // that phone.
        ShadowBuild.setManufacturer("Meizu");
        app.onCreate(); // the process starts on a Meizu phone: MyService waits 3 s for a push token
        // Baseline thread count before any login; after login it should rise by exactly one and
        // return to this value after logout.
        long checkers = scheduledThreads();
        open();
        page.send("LoginUserModelData", user("1005", "3002", "赵老师"));
        // A second identical login must not leave a second token poll or push client running.
        page.send("LoginUserModelData", user("1005", "3002", "赵老师"));
        waitFor(() -> MPushClient.of("1005").size() == 1 && scheduledThreads() == checkers + 1, 20000);
        // Each "deviceToken=" entry logged by MyService marks one connect attempt.
        Supplier<Long> connects = () -> ShadowLog.getLogsForTag("MyService").stream()
                .filter(item -> item.msg.startsWith("deviceToken=")).count();
        long connected = connects.get();
        // Long enough for a leftover poll to log another connect if one were still scheduled.
        Thread.sleep(1500);
        assertEquals("no orphaned poll connects again", connected, (long) connects.get());
        page.send("Logout", null);
        waitFor(() -> scheduledThreads() == checkers, 20000);
    }

    @Test
    public void aKickTellsThePageStopsPushAndEndsTheProcess() throws Exception {
        loginAs1005();
        // The kick is expected to notify the page, drop the push client and then call System.exit;
        // exitOf catches the exit and returns its status.
        Integer status = exitOf(() -> {
            MPushClient.kick("1005");
            waitFor(() -> !page.received("BeKickedFromNative").isEmpty(), 20000);
            waitFor(() -> MPushClient.of("1005").isEmpty(), 20000);
            // Extra time for the exit that follows the page notification and the client removal.
            Thread.sleep(500);
        });
        assertEquals(Integer.valueOf(0), status);
    }

    @Test
    public void pushWebVCOpensTheKindergartenPageWhoseShareReachesThePage() throws Exception {
        open();
        String url = LocalServers.base + "start/ad.html";
        page.send("PushWebVC", "{\"WebVCTitle\":\"进入幼儿园\",\"WebVCUrl\":\"" + url + "\"}");
        // The title and URL from the page's JSON go to ChildrenActivity as extras.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ChildrenActivity.class.getName(), intent.getComponent().getClassName());

        ChildrenActivity kindergarten = Robolectric.buildActivity(ChildrenActivity.class, intent).setup().get();
        kindergarten.findViewById(R.id.children_share).performClick();
        ShadowLooper.idleMainLooper();
        // The share click sends the same title and URL back to the shell's page.
        JSONObject share = (JSONObject) page.received("MicroSiteShare").get(0);
        assertEquals("进入幼儿园", share.getString("WebVCTitle"));
        assertEquals(url, share.getString("WebVCUrl"));
    }

    @Test
    public void pushOpensTheCameraListClassChatMessageBoxAndSchoolBus() throws Exception {
        loginAs1005();
        // the chat link brings the classes: it fetches each group's picture, then stores the group
        File picture = new File(Environment.getExternalStorageDirectory(), "DDWX/.nomedia/2002group.jpg");
        waitFor(picture::exists, 20000);
        drain();
        page.send("Push", "monitorVC");
        assertEquals(PlayListActivity.class.getName(), nextStarted());
        page.send("Push", "ChatVC");
        Intent chat = shadowOf(login).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opened from the page is a group chat for class 2002, with type "2".
        assertEquals("2", chat.getStringExtra("type"));
        assertEquals("2002", chat.getStringExtra("id"));
        assertEquals("大二班", chat.getStringExtra("className"));
        page.send("Push", "MessageVC");
        assertEquals(AllMessageActivity.class.getName(), nextStarted());
        page.send("Push", "SchoolBusAttendanceVC");
        assertEquals(SchoolBusActivity.class.getName(), nextStarted());
        // An unknown target starts no activity.
        page.send("Push", "SomethingElse");
        assertNull(nextStarted());
    }

    /** The recorder opens over the shell; the shell comes back when the user is done. */
    private ShotSmallVideoVC recorder() {
        page.send("ShotSmallVideo", null);
        assertEquals(ShotSmallVideoVC.class.getName(), nextStarted());
        // The shell is paused and stopped, as when the recorder covers it; the tests later restart
        // it to bring it back.
        controller.pause().stop();
        // A registered camera lets the recorder open camera 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShotSmallVideoVC recorder = Robolectric.buildActivity(ShotSmallVideoVC.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) recorder.findViewById(R.id.surfaceview)).getFakeSurfaceHolder();
        // Robolectric's fake holder does not create the surface itself, so each callback is
        // invoked by hand; a copy is iterated in case a callback registers or removes callbacks.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return recorder;
    }

    /** What the shell answered the page's getVideoSrc with, the n-th time. */
    private JSONObject videoSrc(int n) throws Exception {
        waitFor(() -> page.received("evaluateJavascript").size() > n, 20000);
        String script = (String) page.received("evaluateJavascript").get(n);
        assertTrue(script, script.startsWith("javascript:getVideoSrc("));
        // The argument is the JSON between the prefix and the final ")", e.g.
        // "javascript:getVideoSrc({...})" gives {...}.
        return new JSONObject(script.substring("javascript:getVideoSrc(".length(), script.length() - 1));
    }

    @Test
    public void aRecordedVideoAndItsThumbnailAreUploadedAndReportedToThePage() throws Exception {
        loginAs1005();
        ShotSmallVideoVC recorder = recorder();
        View button = recorder.findViewById(R.id.record_controller);
        // Holding the record button for three looper seconds before releasing it makes a recording
        // of that length.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        File video = ((MovieRecorderView) recorder.findViewById(R.id.record_preview)).getRecordFile();
        // what the host's recorder leaves out: the encoded bytes and the first frame
        Files.write(video.toPath(), new byte[4096]);
        // The first frame is registered for this exact path at time 1, so the thumbnail can be
        // extracted.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        recorder.findViewById(R.id.record_Ok).performClick();
        // Restarting and resuming the shell is when it reports the recording to the page.
        controller.restart().start().resume();

        JSONObject src = videoSrc(0);
        assertEquals(src.toString(), 1, src.getInt("success"));
        JSONObject info = src.getJSONObject("videoInfo");
        assertEquals(video.getAbsolutePath(), info.getString("videoLocalPath"));
        assertTrue(new File(info.getString("thumbnailLocalPath")).exists());
        assertTrue(info.getString("thumbnailServerPath").startsWith(DDWXUrl.uploading_icon));
        // The reported video info includes a thumbnail uploaded to the server, a "group1" group
        // and the local paths.
        assertEquals("group1", info.getString("group"));
    }

    @Test
    public void aCancelledRecordingAnswersTwoAndAVideoWithoutFramesZero() throws Exception {
        loginAs1005();
        ShotSmallVideoVC recorder = recorder();
        // Back cancels the recording, and the shell answers success 2.
        recorder.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.restart().start().resume();
        assertEquals(2, videoSrc(0).getInt("success"));

        // a recording no frame can be read from: the thumbnail, and so the upload, fails
        controller.pause().stop();
        // These two prefs make the resumed shell treat an empty file as a finished recording; no
        // frame can be read from it, so the answer is success 0.
        SPUtils.put(app, "video_path", File.createTempFile("empty", ".mp4").getAbsolutePath());
        SPUtils.put(app, "Activity", "ShotSmallVideoVC");
        controller.restart().start().resume();
        assertEquals(0, videoSrc(1).getInt("success"));
    }

    /** The server publishes a version. */
    private static JsonObject publish(int versionCode, int force, String content) {
        JsonObject version = new JsonObject();
        version.addProperty("name", "ANDROID");
        version.addProperty("type", "0");
        version.addProperty("versionCode", versionCode);
        version.addProperty("content", content);
        version.addProperty("force", force);
        version.add("phone", JsonNull.INSTANCE);
        version.addProperty("file", "start/Family.apk");
        // The version goes into the local server's shared list. Callers remove it in finally, so
        // later tests are not offered an update.
        StartServers.data.getAsJsonArray("versions").add(version);
        return version;
    }

    private AlertDialog offer() throws Exception {
        open();
        // The update check runs in the background, so the offer dialog appears some time after
        // open.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检查更新！", shadowOf(offer).getTitle());
        return offer;
    }

    @Test
    public void aNewerVersionIsDownloadedWithProgressButAnUnverifiedFileIsNotInstalled() throws Exception {
        JsonObject version = publish(2, 0, "修复了已知问题");
        try {
            AlertDialog offer = offer();
            assertEquals("修复了已知问题", shadowOf(offer).getMessage());
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            // The download completes, and the toast then reports failure because the file fails
            // its check.
            waitFor(() -> "下载失败 ".equals(ShadowToast.getTextOfLatestToast()), 20000);
            assertEquals("100%", ((TextView) progress.findViewById(R.id.schedule)).getText().toString());
            assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressbar1)).getProgress());
            File apk = new File(Environment.getExternalStorageDirectory(), "Family.apk");
            // The file saved on external storage matches the server's file byte for byte in
            // length.
            assertEquals(new File("stubs/localserver/start/Family.apk").length(), apk.length());
            assertNull("no install without the signature check passed", nextStarted());
        } finally {
            StartServers.data.getAsJsonArray("versions").remove(version);
        }
    }

    @Test
    public void decliningAForcedUpdateClosesTheApp() throws Exception {
        JsonObject version = publish(3, 1, "");
        try {
            AlertDialog offer = offer();
            assertEquals("是否下载更新", shadowOf(offer).getMessage());
            // Declining a forced update finishes the login activity.
            offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(login.isFinishing());
            // Destroying the finishing activity calls System.exit(0), which exitOf catches.
            assertEquals("the process ends", Integer.valueOf(0), exitOf(() -> controller.destroy()));
            // The process has ended, so tearDown must not send Logout.
            page = null;
        } finally {
            StartServers.data.getAsJsonArray("versions").remove(version);
        }
    }

    @Test
    public void storageOver600MBAsksAndTheCleanupEmptiesTheDDWXFolder() throws Exception {
        File media = new File(Environment.getExternalStorageDirectory(), "DDWX/.nomedia");
        media.mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(new File(media, "video.mp4"), "rw")) {
            big.setLength(601L * 1024 * 1024); // sparse: counts, takes no disk
        }
        // A stored client marks an earlier login, which the storage check needs before it asks.
        SPUtils.put(app, "client", "1005"); // a user logged in before
        open();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.confirm).performClick();
        ShadowLooper.idleMainLooper();
        // media's parent is the DDWX folder; confirming the cleanup leaves it empty.
        assertEquals(0, media.getParentFile().list().length);
        assertFalse(ask.isShowing());
    }

    /**
     * Like Runnable, but its run may throw checked exceptions, so test steps can wait and sleep.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs step as the process would, returning the status System.exit was called with, or null. */
    static Integer exitOf(Step step) throws Exception {
        final Integer[] status = {null};
        SecurityManager before = System.getSecurityManager();
        // The temporary manager allows every permission and vetoes only exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                // The code is recorded, then an exception unwinds step without ending the JVM.
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            step.run();
        } catch (SecurityException e) {
            // the exit, stopped here
        } finally {
            // The previous manager is restored even when step fails, so other tests run
            // unaffected.
            System.setSecurityManager(before);
        }
        // Null when step finished without calling System.exit.
        return status[0];
    }
}
