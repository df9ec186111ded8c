/*
 * Robolectric tests with native graphics for PlayActivity, opened as a parent would, by tapping a
 * row in PlayListActivity and passing on the intent the tap starts. The static fields of
 * CameraServers set the child's video service state, its end time and the server clock that
 * decides the viewing hours, and setUp and tearDown reset them. Every player built goes into
 * players so that tearDown can destroy those still alive. Playback is checked by waiting for the
 * success toast, drawing the player view and sampling two pixels for the camera's colour; the
 * session cookie helper stands in for a second parent's phone.
 */
package com.misanix.family.activity;

import static com.misanix.family.activity.PlayListActivityTest.DAY;
import static com.misanix.family.activity.PlayListActivityTest.monday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.misanix.family.R;
import com.misanix.family.bean.NodeInfo;
import com.misanix.family.utils.SPUtils;

import localserver.CameraServers;
import localserver.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The live view as the camera list opens it (a row click), against the local camera and video servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayActivityTest {

    ActivityController<PlayListActivity> list;
    /**
     * Each PlayActivity a test builds is kept here so tearDown can destroy those the test left
     * open.
     */
    final List<ActivityController<PlayActivity>> players = new ArrayList<>();

    @Before
    public void setUp() {
        LocalServers.start();
        Context app = RuntimeEnvironment.getApplication();
        SPUtils.put(app, "StudentId", "1001");
        SPUtils.put(app, "Token", "tk-parent-1001");
        SPUtils.put(app, "parentId", "2002");
        // Service state 1, an end a hundred days ahead and a Monday 09:00 server time make a
        // playable default; the tests change one of these at a time.
        CameraServers.state = 1;
        CameraServers.end = System.currentTimeMillis() + 100 * DAY;
        CameraServers.time = monday(9, 0);
    }

    @After
    public void tearDown() {
        // Cleared so these values do not reach other tests that use the same servers.
        CameraServers.state = null;
        CameraServers.end = null;
        CameraServers.time = null;
        for (ActivityController<PlayActivity> c : players) {
            // Some tests destroy their player themselves, and destroying it twice is skipped.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        // Polls every 50 ms and idles the main looper each time, so callbacks the app posts run;
        // the assertion fails after 30 s.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            idle();
        }
    }

    /** Opens the list and taps camera i, as a parent does: the intent that the tap starts. */
    Intent tap(int i) throws InterruptedException {
        list = Robolectric.buildActivity(PlayListActivity.class).setup();
        PlayListActivityTest.loaded();
        ListView lv = list.get().pullVideoList.getRefreshableView();
        // The camera index is i, but its list position is i + 1, as the refreshable list holds one
        // row before the first camera.
        lv.performItemClick(null, i + 1, i);
        // The list is paused and stopped as the player covers it, which lets tests restart it
        // later.
        list.pause().stop();
        return shadowOf(list.get()).getNextStartedActivity();
    }

    ActivityController<PlayActivity> play(Intent intent) {
        ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        players.add(c);
        // Idling after setup runs work the player posted while it was being created.
        idle();
        return c;
    }

    static String text(PlayActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(PlayActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for the first frame's 播放成功, then draws the player: it shows the camera's picture (green, blue...). */
    static int[] firstFrame(PlayActivity a, int player) throws InterruptedException {
        waitFor(() -> "播放成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!shown(a, R.id.play_pb));
        View v = a.findViewById(player);
        assertTrue(v.getVisibility() == View.VISIBLE && v.getWidth() > 0);
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        // the relay's picture is one colour with a moving white bar: one of two columns far apart has the colour
        int left = shot.getPixel(v.getWidth() / 4, v.getHeight() / 2);
        int right = shot.getPixel(v.getWidth() * 3 / 4, v.getHeight() / 2);
        return new int[] {left, right};
    }

    static boolean greenest(int[] colors) {
        for (int c : colors) {
            // Green must lead red and blue by more than 40. For example (30, 200, 40) counts as
            // green, and (150, 180, 160) does not.
            if (Color.green(c) > Color.red(c) + 40 && Color.green(c) > Color.blue(c) + 40) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playsByTheRelayTheListGives() throws Exception {
        Intent intent = tap(0);
        NodeInfo node = (NodeInfo) intent.getSerializableExtra("nodeInfo");
        // The tapped camera goes through the relay, so the la_play_vl player is the one shown.
        assertTrue(node.isLA());
        PlayActivity a = play(intent).get();
        assertTrue(shown(a, R.id.la_play_vl));
        assertTrue(greenest(firstFrame(a, R.id.la_play_vl)));
        assertEquals("大一班教室", text(a, R.id.port_name));
    }

    @Test
    public void playsBySdkPathWithoutRelay() throws Exception {
        CameraServers.time = monday(10, 0);
        Intent intent = tap(1);
        assertTrue(!((NodeInfo) intent.getSerializableExtra("nodeInfo")).isLA());
        PlayActivity a = play(intent).get();
        assertTrue(shown(a, R.id.my_play_vp));
        int[] colors = firstFrame(a, R.id.my_play_vp);
        // CAM0012 is blue
        assertTrue(Color.blue(colors[0]) > Color.green(colors[0]) || Color.blue(colors[1]) > Color.green(colors[1]));
    }

    @Test
    public void offlineRefusedAndClosedMessages() throws Exception {
        // Camera index 3 is offline, and the player shows the offline toast.
        play(tap(3));
        waitFor(() -> "前端摄像头不在线".equals(ShadowToast.getTextOfLatestToast()));

        Intent intent = tap(0);
        NodeInfo node = (NodeInfo) intent.getSerializableExtra("nodeInfo");
        // A port that was bound and then closed refuses connections, so the player cannot reach
        // the media server.
        ServerSocket closed = new ServerSocket(0);
        node.setnMediaPort(closed.getLocalPort());
        closed.close();
        // The changed node replaces the original extra in the intent.
        intent.putExtra("nodeInfo", node);
        play(intent);
        waitFor(() -> "连接媒体服务器失败".equals(ShadowToast.getTextOfLatestToast()));

        // the hours end between the tap and the player
        CameraServers.time = monday(11, 29);
        intent = tap(0);
        // The player checks the hours again when it opens, and 11:31 falls outside them.
        CameraServers.time = monday(11, 31);
        PlayActivity a = play(intent).get();
        waitFor(() -> "不在播放时间段".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(a, R.id.play_trial_title));
        assertEquals("不在播放时间段", text(a, R.id.play_trial_title));
    }

    @Test
    public void serviceStateGatesPlaying() throws Exception {
        // No service state means the service was never opened, and neither the progress bar nor
        // the player is shown.
        CameraServers.state = null;
        PlayActivity a = play(tap(0)).get();
        assertEquals("未开通视频服务", text(a, R.id.play_trial_title));
        assertTrue(!shown(a, R.id.play_pb) && !shown(a, R.id.la_play_vl));
        CameraServers.state = -49;
        assertEquals("您的视频权限已停用", text(play(tap(0)).get(), R.id.play_trial_title));
        CameraServers.state = 1;
        // With the end two days in the past, the player shows the expired message and no player
        // view.
        CameraServers.end = System.currentTimeMillis() - 2 * DAY;
        a = play(tap(0)).get();
        assertEquals("视频已到期，请及时联系幼儿园续费", text(a, R.id.play_play_isvideo));
        assertTrue(!shown(a, R.id.la_play_vl));

        CameraServers.state = -40;
        // Trial state -40 with an end five days ahead shows six days remaining, and trial users
        // still get a picture.
        CameraServers.end = System.currentTimeMillis() + 5 * DAY;
        a = play(tap(0)).get();
        assertEquals("视频试用中，剩余6天", text(a, R.id.trial_time));
        assertTrue(greenest(firstFrame(a, R.id.la_play_vl)));
    }

    String cookie;

    /** POSTs as another parent's phone would: keeps its session cookie, returns the reply. */
    String post(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServers.base + url).openConnection();
        c.setRequestMethod("POST");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
        String set = c.getHeaderField("Set-Cookie");
        // Only the name=value part before the first ";" is kept; a reply without Set-Cookie keeps
        // the earlier cookie.
        cookie = set == null ? cookie : set.split(";")[0];
        return reply;
    }

    @Test
    public void oneParentWatchesAtATime() throws Exception {
        SPUtils.put(RuntimeEnvironment.getApplication(), "StudentId", "1003");
        // the grandmother watches on her phone
        String watch = "video/playVideo?deviceType=1&studentId=1003&parentId=2004";
        // State 1 means this other parent is now watching student 1003.
        assertEquals("{\"state\":1}", post(watch));
        PlayActivity a = play(tap(0)).get();
        // While another parent is watching, the player shows the blocking message instead of a
        // picture.
        assertEquals("小华的奶奶正在观看只能有一个家长在线哦", text(a, R.id.play_play_isvideo));
        assertTrue(!shown(a, R.id.la_play_vl));

        // The same session cookie stops the other parent's watch, so the next tap can play.
        post("video/unPlayVideo");
        ActivityController<PlayActivity> c = play(tap(0));
        assertTrue(greenest(firstFrame(c.get(), R.id.la_play_vl)));
        // While this player plays, the other phone's request is refused with -1002.
        assertTrue(post(watch).contains("-1002"));
        // leaving the player frees the child for the other parents
        c.pause().stop().destroy();
        // Destroying the player frees the child, so the other phone can watch again; its watch is
        // then stopped for later tests.
        assertEquals("{\"state\":1}", post(watch));
        post("video/unPlayVideo");
    }

    static Configuration turned(PlayActivity a, int orientation) {
        // A copy of the current configuration with only its orientation changed. Requesting an
        // orientation does not rotate the screen here, so the tests deliver the change themselves.
        Configuration config = new Configuration(a.getResources().getConfiguration());
        config.orientation = orientation;
        return config;
    }

    @Test
    public void fullScreenAndBack() throws Exception {
        ActivityController<PlayActivity> c = play(tap(0));
        PlayActivity a = c.get();
        a.findViewById(R.id.play_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        c.configurationChange(turned(a, Configuration.ORIENTATION_LANDSCAPE));
        assertTrue(shown(a, R.id.ff_suspension) && shown(a, R.id.play_title) && !shown(a, R.id.rl_playtitle));
        assertEquals("大一班教室", text(a, R.id.play_title));
        View player = a.findViewById(R.id.la_play_vl);
        // In landscape the player is laid out with width times height equal to 320 × 470 = 150400.
        assertEquals(320 * 470, player.getLayoutParams().width * player.getLayoutParams().height);
        // a tap on the picture hides the bar, another shows it
        a.findViewById(R.id.play_view).performClick();
        assertTrue(!shown(a, R.id.ff_suspension));

        // back in full screen goes back to portrait and stays
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(!a.isFinishing());
        c.configurationChange(turned(a, Configuration.ORIENTATION_PORTRAIT));
        assertTrue(shown(a, R.id.rl_playtitle) && !shown(a, R.id.ff_suspension));
        // In portrait the height is 320 × 9 / 16 = 180, a 16:9 strip.
        assertEquals(320 * 9 / 16, player.getLayoutParams().height);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void stopSavesLastFrameForTheListAndRecordsTime() throws Exception {
        File thumb = new File(Environment.getExternalStorageDirectory(), "DDWX/.nomedia/CAM0011.jpg");
        // Deleting the file first means that its existence later proves this stop saved a new
        // thumbnail.
        thumb.delete();
        ActivityController<PlayActivity> c = play(tap(0));
        firstFrame(c.get(), R.id.la_play_vl);
        c.get().findViewById(R.id.play_back).performClick();
        c.pause().stop().destroy();
        assertTrue(thumb.exists());
        List<String> record = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "DDWX/record.txt").toPath());
        // The last record line has the form m:0,t:<digits>,e:<digits>,s:1001, where 1001 is the
        // student id set in setUp.
        assertTrue(record.get(record.size() - 1).matches("m:0,t:\\d+,e:\\d+,s:1001"));

        list.restart().start().resume();
        PlayListActivityTest.loaded();
        PlayListActivity l = list.get();
        ListView lv = l.pullVideoList.getRefreshableView();
        // Position 1 is camera 0, the same offset the tap uses, and its row should now show the
        // saved last frame.
        View row = lv.getAdapter().getView(1, null, lv);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) row.findViewById(R.id.play_list_item_bitamp)).getDrawable();
        assertNotNull(shown);
        Bitmap b = shown.getBitmap();
        assertTrue(greenest(new int[] {b.getPixel(b.getWidth() / 4, b.getHeight() / 2), b.getPixel(b.getWidth() * 3 / 4, b.getHeight() / 2)}));
    }
}
