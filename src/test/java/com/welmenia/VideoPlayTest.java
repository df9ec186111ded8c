/*
 * Robolectric tests of camera playback from the relay address: each test starts the local servers,
 * drives VideoLogic or VideoPlayView with play, waits in await for what Reports records, and calls
 * stop. A playable camera must give a 320×180 frame in its colour and a saved JPEG. Playing twice
 * then stopping must leave no extra Timer- thread alive. A refused port or an offline camera must
 * give codes -2 and -5 with their messages.
 */
package com.welmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.misanix.family.utils.DDWXUrl;
import com.peltera.VideoLogic;
import com.welmenia.manager.VideoPlayView;
import com.welmenia.listener.VideoPlayListener;

import localserver.LocalServers;
import localserver.VideoServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Playing a camera straight from the relay's address (the list's transIp/transPort), through VideoLogic (and VideoPlayView). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayTest {

    /** Open all day, every day. */
    static final String OPEN = "{" + day("monday") + "," + day("tuesday") + "," + day("wednesday") + ","
            + day("thursday") + "," + day("friday") + "," + day("saturday") + "," + day("sunday") + "}";

    /**
     * Builds one member of the hours object: the day mapped to a single slot from 00:00 to 23:59.
     * For example, day("monday") gives "monday":[{"start_time":"00:00","end_time":"23:59"}], and
     * OPEN joins seven of these inside braces.
     */
    static String day(String name) {
        return "\"" + name + "\":[{\"start_time\":\"00:00\",\"end_time\":\"23:59\"}]";
    }

    /** Records what a player reports. */
    static class Reports implements VideoPlayListener {
        /**
         * Volatile so that values written by whatever thread calls the listener are seen by the
         * test thread polling in await. Each field stays null, or 0 for failCode, until its
         * callback runs.
         */
        volatile String success;
        volatile int failCode;
        volatile String failure;

        @Override
        public void OnPlayFailed(int errorCode, String error) {
            failCode = errorCode;
            failure = error;
        }

        @Override
        public void onSuccess(String data) {
            success = data;
        }

        @Override
        public void onComplete() {
        }
    }

    /**
     * Checks the condition, then sleeps 50 ms and idles the main looper so work posted there, such
     * as listener calls, can run. Fails with "timed out" once 15 s have passed.
     */
    static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void servers() {
        LocalServers.start();
        // Both base URLs are pointed at the local servers just started, so requests built from
        // DDWXUrl go there.
        DDWXUrl.app_url = LocalServers.base;
        DDWXUrl.play_carmera = LocalServers.base;
    }

    @Test
    public void relayAddressPlaysDecodedFramesAndStopSavesTheLast() throws Exception {
        VideoLogic view = new VideoLogic(RuntimeEnvironment.getApplication());
        final Reports reports = new Reports();
        view.setListener(reports);
        view.play(VideoServers.host, VideoServers.relayPort, "CAM0011", OPEN, 1);
        // Waits for both the success report and a bitmap, since a success report alone does not
        // show that a frame was decoded.
        await(() -> reports.success != null && view.bitmap() != null);
        assertEquals("播放成功", reports.success);

        // the relay draws CAM0011's colour #2E7D32 with a white bar moving from x = 0
        Bitmap frame = view.bitmap();
        assertEquals(320, frame.getWidth());
        assertEquals(180, frame.getHeight());
        // Sampled near the bottom-right corner, away from where the bar starts, with each channel
        // allowed to differ by up to 11 from 2E, 7D and 32.
        int pixel = frame.getPixel(300, 170);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0x2E) < 12
                && Math.abs(Color.green(pixel) - 0x7D) < 12 && Math.abs(Color.blue(pixel) - 0x32) < 12);

        view.stop();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DDWX/.nomedia/CAM0011.jpg").isFile());
    }

    /** The open-hours timers' threads that are running. */
    static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-0, Timer-1 and so on, so this picks out
            // every live timer thread in the process, not just the players'.
            if (t.getName().startsWith("Timer-") && t.isAlive()) {
                timers.add(t);
            }
        }
        return timers;
    }

    @Test
    public void playAgainThenStopLeavesNoTimer() throws Exception {
        Set<Thread> before = timers();
        VideoLogic view = new VideoLogic(RuntimeEnvironment.getApplication());
        Reports reports = new Reports();
        view.setListener(reports);
        view.play(VideoServers.host, VideoServers.relayPort, "CAM0011", OPEN, 1);
        view.play(VideoServers.host, VideoServers.relayPort, "CAM0011", OPEN, 1);
        await(() -> reports.success != null);
        view.stop();

        VideoPlayView sdkView = new VideoPlayView(RuntimeEnvironment.getApplication());
        Reports sdkReports = new Reports();
        sdkView.setVideoPlayListener(sdkReports);
        sdkView.play(VideoServers.host, VideoServers.relayPort, "CAM0012", OPEN, 1, RuntimeEnvironment.getApplication());
        sdkView.play(VideoServers.host, VideoServers.relayPort, "CAM0012", OPEN, 1, RuntimeEnvironment.getApplication());
        await(() -> sdkReports.success != null);
        sdkView.stop();
        // Polls rather than checking once, because a cancelled timer's thread can stay alive for a
        // moment. Passes once every live timer thread is one that was already running before the
        // test.
        await(() -> before.containsAll(timers()));
    }

    @Test
    public void refusedConnectionAndOfflineCameraGiveTheirMessages() throws Exception {
        int closed;
        // Binding port 0 gets a free port from the system, and closing the socket at once leaves a
        // port where connecting is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        VideoLogic refused = new VideoLogic(RuntimeEnvironment.getApplication());
        final Reports first = new Reports();
        // as PlayActivity does: play in onCreate, the listener set in onResume
        refused.play("127.0.0.1", closed, "CAM0011", OPEN, 1);
        // The failure must still reach a listener that is set after play was called.
        refused.setListener(first);
        await(() -> first.failure != null);
        assertEquals(-2, first.failCode);
        assertEquals("连接媒体服务器失败", first.failure);
        refused.stop();

        VideoLogic offline = new VideoLogic(RuntimeEnvironment.getApplication());
        final Reports second = new Reports();
        offline.setListener(second);
        offline.play(VideoServers.host, VideoServers.relayPort, "CAM0014", OPEN, 1);
        await(() -> second.failure != null);
        assertEquals(-5, second.failCode);
        assertEquals("摄像头不在线", second.failure);
        offline.stop();
    }
}
