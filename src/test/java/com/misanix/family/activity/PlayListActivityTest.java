/*
 * Tests the camera list screen against local services: each test sets the static reply fields on
 * CameraServers, opens the screen with open() and checks the hint, the rows and the clicks. setUp
 * starts the local services, saves student "1001" with a parent token in SPUtils and pins the
 * service clock to a Monday at 09:00. The screen loads on a thread of its own, so open() and
 * loaded() run the main looper until that thread is gone and its reply has been shown. tearDown
 * nulls the shared static fields, so each test starts from the default "not opened" reply.
 */
package com.misanix.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.misanix.family.R;
import com.misanix.family.bean.NodeInfo;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.utils.ZoomImage;

import localserver.CameraServers;
import localserver.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The camera list as LoginActivity opens it (no extras), against the local camera services. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayListActivityTest {

    /**
     * Milliseconds in a day, 24 * 3600 * 1000 = 86,400,000; the long literal keeps the product in
     * long arithmetic.
     */
    static final long DAY = 24L * 3600 * 1000;

    /** A Monday at hh:mm on this machine's clock. */
    static long monday(int hour, int minute) {
        // clear() drops the current time, so seconds and milliseconds are zero and the value is
        // the same on every run; set() reads hour and minute in the local time zone.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.DECEMBER, 14, hour, minute);
        return c.getTimeInMillis();
    }

    @Before
    public void setUp() {
        // Started before the screen is built, since the screen's first load goes to these
        // services.
        LocalServers.start();
        Context app = RuntimeEnvironment.getApplication();
        SPUtils.put(app, "StudentId", "1001");
        SPUtils.put(app, "Token", "tk-parent-1001");
        // The time the open-hours checks use; rows made later with row() read whatever value is
        // set then, as the Saturday check in listShowsNamesOpenHoursAndThumbnails shows.
        CameraServers.time = monday(9, 0);
    }

    @After
    public void tearDown() {
        // Null means the default reply, so a value one test sets cannot leak into the next.
        CameraServers.state = null;
        CameraServers.end = null;
        CameraServers.time = null;
    }

    static PlayListActivity open() throws InterruptedException {
        // setup() runs create, start and resume, which starts the load thread; loaded() then waits
        // for its reply.
        PlayListActivity activity = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        loaded();
        return activity;
    }

    /** Runs the screen's messages until the load it asked for (on a thread of its own) has shown its reply. */
    static void loaded() throws InterruptedException {
        // A 15 s deadline: the assertion inside the loop fails the test instead of letting it hang
        // on a load that never ends.
        long deadline = System.currentTimeMillis() + 15000;
        boolean loading;
        do {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs posted messages first, so a load that was only just posted gets its thread
            // started before the scan.
            shadowOf(Looper.getMainLooper()).idle();
            loading = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // A load counts as running while any live thread's class is nested in
                // PlayListActivity, its name starting with "PlayListActivity$".
                loading |= t.getClass().getName().startsWith(PlayListActivity.class.getName() + "$");
            }
            // Real time for the worker thread to get on with its request.
            Thread.sleep(20);
        } while (loading);
        // The worker may post its reply just before it ends, so one more idle shows that reply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(PlayListActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(PlayListActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row of camera i, as the list makes it (position 0 is the list's header). */
    static View row(PlayListActivity a, int i) {
        ListView lv = a.pullVideoList.getRefreshableView();
        // Position 0 is the header, so camera i sits at i + 1; a null convertView makes a fresh
        // row each call.
        return lv.getAdapter().getView(i + 1, null, lv);
    }

    @Test
    public void listShowsNamesOpenHoursAndThumbnails() throws Exception {
        CameraServers.state = 1;
        // An end 100 days ahead is far from expiry, so no notice is expected and the hint stays
        // empty.
        CameraServers.end = System.currentTimeMillis() + 100 * DAY;
        // A thumbnail is saved for CAM0011 and CAM0012's file is removed, so the first row shows
        // an image (320 px wide, as asserted) and the second shows none.
        ZoomImage.getInstance().Play_back_save(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888), "CAM0011");
        new File(Environment.getExternalStorageDirectory(), "DDWX/.nomedia/CAM0012.jpg").delete();

        PlayListActivity a = open();
        assertEquals(4, a.videoListData.size());
        assertTrue(shown(a, R.id.plv_videolist));
        assertTrue(!shown(a, R.id.paly_list_trial));
        assertEquals("", text(a, R.id.play_list_hint));
        View first = row(a, 0);
        assertEquals("大一班教室", ((TextView) first.findViewById(R.id.play_list_item_name)).getText().toString());
        assertEquals("开放时间：08:30-11:30", ((TextView) first.findViewById(R.id.play_list_item_time)).getText().toString());
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) first.findViewById(R.id.play_list_item_bitamp)).getDrawable();
        assertEquals(320, thumb.getBitmap().getWidth());
        View second = row(a, 1);
        // 09:00 is before the playground's 09:30-10:30 slot: that slot is shown
        assertEquals("开放时间：09:30-10:30", ((TextView) second.findViewById(R.id.play_list_item_time)).getText().toString());
        assertNull(((ImageView) second.findViewById(R.id.play_list_item_bitamp)).getDrawable());
        // on Saturday there are no hours
        CameraServers.time = monday(9, 0) + 5 * DAY;
        assertEquals("今日开放时间已结束", ((TextView) row(a, 0).findViewById(R.id.play_list_item_time)).getText().toString());
    }

    @Test
    public void serviceNotOpenedByDefault() throws Exception {
        // With state null the default reply is used, which shows the trial area and the "not
        // opened" hint.
        PlayListActivity a = open();
        assertTrue(shown(a, R.id.paly_list_trial));
        assertEquals("未开通视频服务", text(a, R.id.play_list_hint));
        assertTrue(shown(a, R.id.plv_videolist));
    }

    @Test
    public void stoppedTrialAndNoCameraNotices() throws Exception {
        // Each negative state picks its own notice: -49 stopped, -40 trial.
        CameraServers.state = -49;
        assertEquals("您的视频权限已停用", text(open(), R.id.play_list_hint));
        CameraServers.state = -40;
        PlayListActivity trial = open();
        assertTrue(shown(trial, R.id.paly_list_trial));
        assertEquals("未开通视频服务,试用中", text(trial, R.id.play_list_hint));
        CameraServers.state = -28;
        // another family's child shows nothing
        SPUtils.put(RuntimeEnvironment.getApplication(), "Token", "tk-parent-1002");
        assertTrue(open().videoListData.isEmpty());
        // Student 1002 has no cameras, so the error view shows the no-camera notice.
        SPUtils.put(RuntimeEnvironment.getApplication(), "StudentId", "1002");
        PlayListActivity none = open();
        assertTrue(shown(none, R.id.play_list_errer));
        assertEquals("当前账号没有摄像头,请联系园方开通", text(none, R.id.play_list_errer));
    }

    @Test
    public void expiryNotices() throws Exception {
        CameraServers.state = 1;
        CameraServers.end = System.currentTimeMillis() + 3 * DAY;
        // the day count takes both ends in
        assertEquals("视频还有4天到期，请及时联系幼儿园续费", text(open(), R.id.play_list_hint));
        // An end 2 days in the past gives the expired notice instead of a day count.
        CameraServers.end = System.currentTimeMillis() - 2 * DAY;
        assertEquals("视频已到期，请及时联系幼儿园续费", text(open(), R.id.play_list_hint));
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        PlayListActivity a = open();
        assertEquals("未开通视频服务", text(a, R.id.play_list_hint));
        CameraServers.state = -49;
        // setRefreshing() fires the pull listener, which starts a new load; the hint changes from
        // "not opened" to "stopped".
        a.pullVideoList.setRefreshing();
        loaded();
        assertEquals("您的视频权限已停用", text(a, R.id.play_list_hint));

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the pull only shows a toast and starts no thread, so idling is
        // enough and the hint keeps its old text.
        shadowOf(cm).setActiveNetworkInfo(null);
        CameraServers.state = -40;
        a.pullVideoList.setRefreshing();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你当前网络不佳，请检查网络", ShadowToast.getTextOfLatestToast());
        assertEquals("您的视频权限已停用", text(a, R.id.play_list_hint));
        // with the network back, the next pull reloads
        shadowOf(cm).setActiveNetworkInfo(network);
        a.pullVideoList.setRefreshing();
        loaded();
        assertEquals("未开通视频服务,试用中", text(a, R.id.play_list_hint));
    }

    @Test
    public void listLoadsWhileTheScreenRuns() throws Exception {
        // The URL is a shared static, so it is saved here and restored in finally for the other
        // tests.
        String list = DDWXUrl.linkman_contacts;
        CountDownLatch shown = new CountDownLatch(1);
        AtomicBoolean answeredAfter = new AtomicBoolean();
        // Port 0 lets the system pick a free port.
        try (ServerSocket slow = new ServerSocket(0)) {
            // a slow server answers only once the screen is up, or after 5 s
            new Thread(() -> {
                try (Socket s = slow.accept()) {
                    // True only if the screen finished setup and idled while the request was still
                    // waiting, which shows the load does not block the main thread.
                    answeredAfter.set(shown.await(5, TimeUnit.SECONDS));
                    // An HTTP 500 with an empty body makes the screen show its load-failed error.
                    s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            // Only the camera list request is sent to the slow server.
            DDWXUrl.linkman_contacts = "http://127.0.0.1:" + slow.getLocalPort() + "/camera/getCameraByStudentId?";
            PlayListActivity a = Robolectric.buildActivity(PlayListActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            shown.countDown();
            loaded();
            assertTrue(answeredAfter.get());
            assertEquals("获取播放列表失败", text(a, R.id.play_list_errer));
        } finally {
            DDWXUrl.linkman_contacts = list;
        }
    }

    @Test
    public void clickOpensCameraInsideItsHours() throws Exception {
        CameraServers.state = 1;
        CameraServers.end = System.currentTimeMillis() + 100 * DAY;
        PlayListActivity a = open();
        ListView lv = a.pullVideoList.getRefreshableView();
        // the playground opens at 09:30
        lv.performItemClick(null, 2, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前不在视频开放时段", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Position 1 is the first camera, open at 09:00, so PlayActivity starts with its NodeInfo.
        lv.performItemClick(null, 1, 0);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        NodeInfo node = (NodeInfo) intent.getSerializableExtra("nodeInfo");
        assertEquals("CAM0011", node.getNodeId());
        assertEquals("大一班教室", node.getNodeName());
        assertEquals(1, node.getState());
        assertNotNull(node.getOpenTime());
    }
}
