/*
 * Runs the video SDK against the local servers: the master HTTP login yields a ServerInfo for the
 * command server, and TcpServerRequest connects to it. DDYSDKManager then sends camera lookups and
 * message requests over that link and reports lookups to a registered CmdHandleListener.
 * VideoPlayView plays from the relay a lookup names; its zoom and pan are checked through its
 * private fields after touch events. The TcpServerRequest and DDYSDKManager singletons, DDWXUrl's
 * static URLs and GlobalValue are shared across tests, so the tests connect for themselves, the
 * @After method logs out and some tests clear DDYSDKManager's listeners first.
 */
package com.welmenia;

import static com.welmenia.VideoPlayTest.OPEN;
import static com.welmenia.VideoPlayTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.misanix.family.utils.DDWXUrl;
import com.welmenia.Request.LoginRequest;
import com.welmenia.Request.TcpServerRequest;
import com.welmenia.Request.VideoRequest;
import com.welmenia.Request.VideodataDecode;
import com.welmenia.listener.CmdHandleListener;
import com.welmenia.manager.CameraInfo;
import com.welmenia.manager.DDYSDKManager;
import com.welmenia.manager.VideoPlayView;
import com.welmenia.pojo.ServerInfo;
import com.welmenia.utility.GlobalValue;

import localserver.LocalServers;
import localserver.VideoServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

/** The SDK path: master login, the command server, DDYSDKManager, and VideoPlayView on the relay it names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkPathTest {

    /** What a CmdHandleListener was told. */
    static class CameraReports implements CmdHandleListener {
        /**
         * Volatile because the SDK's thread writes these fields while the test thread polls them.
         */
        volatile int res;
        volatile CameraInfo info;
        volatile String error;

        @Override
        public void onCameraInfoRet(int res, CameraInfo info, String error) {
            this.info = info;
            this.error = error;
            // res is written last, so once a poll sees it nonzero, info and error already hold
            // their values.
            this.res = res;
        }
    }

    @Before
    public void servers() {
        LocalServers.start();
        // Both the app URL and the camera URL point at the local server.
        DDWXUrl.app_url = LocalServers.base;
        DDWXUrl.play_carmera = LocalServers.base;
    }

    @After
    public void logout() {
        // Logging out after each test closes the command link, so the next test starts without a
        // connection.
        DDYSDKManager.getInstance().userLogout();
    }

    @Test
    public void noAddressPlaysThroughLoginCommandServerAndRelay() throws Exception {
        final AtomicReference<Object> login = new AtomicReference<>();
        LoginRequest loginRequest = new LoginRequest();
        // The handler keeps only the result object, which is a ServerInfo.
        loginRequest.setHandle((nType, nCmdId, nRet, object) -> login.set(object));
        loginRequest.doLoginMaster();
        await(() -> login.get() != null);
        ServerInfo server = (ServerInfo) login.get();
        // The master's answer names the local command server's port.
        assertEquals(VideoServers.commandPort, server.getnPort());
        assertTrue(TcpServerRequest.getInstance().connect(server.getStrIP(), server.getnPort()));

        CameraReports reports = new CameraReports();
        DDYSDKManager.getInstance().registerHandleListener(reports);
        // The answer goes to the registered listener rather than being returned.
        DDYSDKManager.getInstance().getMediaServer("CAM0012");
        await(() -> reports.res != 0);
        // 1 is success, and the camera info names the relay's port.
        assertEquals(1, reports.res);
        assertEquals(VideoServers.relayPort, reports.info.getTranspondPort());

        VideoPlayView view = new VideoPlayView(RuntimeEnvironment.getApplication());
        VideoPlayTest.Reports played = new VideoPlayTest.Reports();
        view.setVideoPlayListener(played);
        // A no-op title listener.
        view.setOnTitleLinstener(() -> { });
        view.play(reports.info.getTranspondIP(), reports.info.getTranspondPort(), "CAM0012", OPEN, 1,
                RuntimeEnvironment.getApplication());
        // Waits for the play callback, whose success text is checked below.
        await(() -> played.success != null);
        assertEquals("播放成功", played.success);

        // fitted: the 320x180 frame fills a 640x360 view at twice its size, in CAM0012's colour #1565C0
        view.measure(640, 360);
        view.layout(0, 0, 640, 360);
        Bitmap screen = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // A pixel near the bottom-right corner, which only a frame filling the whole view covers.
        int pixel = screen.getPixel(620, 340);
        // Each channel may differ from #1565C0 by less than 12, to allow for decoding.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0x15) < 12
                && Math.abs(Color.green(pixel) - 0x65) < 12 && Math.abs(Color.blue(pixel) - 0xC0) < 12);
        // The fit ratio is 640 / 320 = 2.
        assertEquals(2f, ratio(view), 0.001f);
        // frames stop coming, so none clears a drag between its touch and its draw
        ((VideoRequest) ReflectionHelpers.getField(view, "videoBusiness")).stopRecv();
        ((VideodataDecode) ReflectionHelpers.getField(view, "videoDecode")).stopDecode();
        // Gives any frame already in progress 300 ms to finish before the touches start.
        Thread.sleep(300);

        // pinch out from 100 px apart to 200: twice the fit, about the fingers' centre
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 180));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 180, 300, 180));
        // The spread grows from 100 px to 200, so the ratio doubles from 2 to 4.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 180, 350, 180));
        assertEquals(4f, ratio(view), 0.001f);
        // Zooming keeps the centre point x = 250 fixed: at ratio 2 that spot is 125 px into the
        // frame, and at ratio 4 it must be at 250 = tx + 4 × 125, so tx = -250.
        assertEquals(-250f, (float) ReflectionHelpers.getField(view, "totalTranslateX"), 0.001f);
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 180, 350, 180));
        // one finger drags the zoomed picture by (-50, -30)
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 180));
        // The first move after the second finger lifts only sets the starting point, so just (-50,
        // -30) counts: X = -250 - 50 = -300, and Y, which the pinch set to 180 - 4 × 90 = -180,
        // becomes -210.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 150));
        view.draw(new Canvas(screen));
        assertEquals(-300f, (float) ReflectionHelpers.getField(view, "totalTranslateX"), 0.001f);
        assertEquals(-210f, (float) ReflectionHelpers.getField(view, "totalTranslateY"), 0.001f);
        // a drag past the picture's right edge is held
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 150));
        // The view is drawn after each move, as happens on screen, before X is read.
        view.draw(new Canvas(screen));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, -600, 150));
        view.draw(new Canvas(screen));
        // After a drag of -700 more, X stops at -400 instead of following the finger.
        assertEquals(-400f, (float) ReflectionHelpers.getField(view, "totalTranslateX"), 0.001f);
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, -600, 150));

        // pinching below the fit snaps back to it when the fingers leave
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 180));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 180, 500, 180));
        // The spread shrinks from 400 px to 50.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 180, 350, 180));
        // The ratio may go below the fit of 2 while the fingers are down.
        assertEquals(0.5f, ratio(view), 0.001f);
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 180, 350, 180));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 300, 180));
        view.draw(new Canvas(screen));
        // Once the last finger is up and the view is drawn, the ratio is back at the fit.
        assertEquals(2f, ratio(view), 0.001f);
        view.stop();
        DDYSDKManager.getInstance().unregisterHandleListener(reports);
    }

    @Test
    public void unreachableMasterGivesNoAddress() throws Exception {
        // A copy to restore from, since the master paths are changed in place.
        String[] paths = DDWXUrl.http_path.clone();
        int closed;
        // Binding to port 0 gets a free port; closing the socket leaves that port with nothing
        // listening.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        for (int i = 0; i < paths.length; i++) {
            // Every master path is pointed at that closed port, so every login attempt fails.
            DDWXUrl.http_path[i] = "http://127.0.0.1:" + closed + "/MasterController/LogicalServices";
        }
        try {
            final AtomicReference<Object> login = new AtomicReference<>();
            LoginRequest loginRequest = new LoginRequest();
            loginRequest.setHandle((nType, nCmdId, nRet, object) -> login.set(object));
            loginRequest.doLoginMaster();
            await(() -> login.get() != null);
            // The login still calls back, with a ServerInfo whose IP is null.
            assertNull(((ServerInfo) login.get()).getStrIP());
        } finally {
            // Copied back into the same static array, so anything holding that array sees the
            // original paths again.
            System.arraycopy(paths, 0, DDWXUrl.http_path, 0, paths.length);
        }
    }

    @Test
    public void managerCallsForACaller() throws Exception {
        // listeners are kept across tests (screens never unregister theirs): start from none
        ReflectionHelpers.<java.util.List<?>>getStaticField(DDYSDKManager.class, "listeners").clear();
        // Connects to the command server directly, without the login step.
        assertTrue(TcpServerRequest.getInstance().connect(VideoServers.host, VideoServers.commandPort));
        CameraReports offline = new CameraReports();
        DDYSDKManager.getInstance().registerHandleListener(offline);
        DDYSDKManager.getInstance().getMediaServer("CAM0014");
        await(() -> offline.res != 0);
        // -5 with no camera info and the text for an offline camera.
        assertEquals(-5, offline.res);
        assertNull(offline.info);
        assertEquals("摄像头不在线", offline.error);

        // a second caller registers and leaves: the results go back to the one before it
        CameraReports first = new CameraReports();
        CameraReports second = new CameraReports();
        DDYSDKManager.getInstance().registerHandleListener(first);
        DDYSDKManager.getInstance().registerHandleListener(second);
        DDYSDKManager.getInstance().unregisterHandleListener(second);
        DDYSDKManager.getInstance().getMediaServer("CAM0014");
        // With the second listener gone, the result goes to first, the one registered before it.
        await(() -> first.res != 0);
        // second was registered and removed before the lookup, so it was never told.
        assertEquals(0, second.res);
        DDYSDKManager.getInstance().unregisterHandleListener(first);

        final AtomicReference<Object> content = new AtomicReference<>();
        // The message request takes its own handler instead of using the listeners; the type,
        // result and text are joined with slashes.
        DDYSDKManager.getInstance().getMessageContent("5001", (nType, nCmdId, nRet, object) -> content.set(nType + "/" + nRet + "/" + object));
        await(() -> content.get() != null);
        assertEquals("6/1/明天（周五）下午三点召开家长会，请准时参加。", content.get());

        // with no listener registered the result is dropped
        DDYSDKManager.getInstance().unregisterHandleListener(offline);
        // Reset so any report after this point would show.
        offline.res = 0;
        DDYSDKManager.getInstance().getMediaServer("CAM0014");
        content.set(null);
        DDYSDKManager.getInstance().getMessageContent("5002", (nType, nCmdId, nRet, object) -> content.set(object));
        // The message reply, requested after the lookup, is awaited and then 300 ms more allowed,
        // so the lookup's answer has had time to arrive.
        await(() -> content.get() != null);
        Thread.sleep(300);
        // No listener is left, so the lookup's result reaches nobody.
        assertEquals(0, offline.res);

        // after logout the command link is closed: a lookup fails at once with the timeout's text
        DDYSDKManager.getInstance().userLogout();
        CameraReports after = new CameraReports();
        DDYSDKManager.getInstance().registerHandleListener(after);
        DDYSDKManager.getInstance().getMediaServer("CAM0012");
        await(() -> after.res != 0);
        // With the link closed, the lookup fails with -200 and the timeout's text without waiting.
        assertEquals(-200, after.res);
        assertEquals("操作超时", after.error);
        DDYSDKManager.getInstance().unregisterHandleListener(after);
    }

    @Test
    public void encryptedLinkGreetsAndAnswers() throws Exception {
        // Switches the link to encrypted before connecting, so the connection starts with a
        // greeting.
        GlobalValue.getInstance().setEncode(true);
        assertTrue(TcpServerRequest.getInstance().connect(VideoServers.host, VideoServers.commandPort));
        // The greeting finished during connect.
        assertTrue(GlobalValue.getInstance().isGreetingOK());
        final AtomicReference<Object> content = new AtomicReference<>();
        DDYSDKManager.getInstance().getMessageContent("5002", (nType, nCmdId, nRet, object) -> content.set(object));
        await(() -> content.get() != null);
        assertEquals("本周五起摄像头开放时间调整为 8:30-17:00。", content.get());

        // the relay's play reply is RSA too; its media comes in clear
        ReflectionHelpers.<java.util.List<?>>getStaticField(DDYSDKManager.class, "listeners").clear();
        CameraReports reports = new CameraReports();
        DDYSDKManager.getInstance().registerHandleListener(reports);
        DDYSDKManager.getInstance().getMediaServer("CAM0013");
        await(() -> reports.res != 0);
        VideoPlayView view = new VideoPlayView(RuntimeEnvironment.getApplication());
        VideoPlayTest.Reports played = new VideoPlayTest.Reports();
        view.setVideoPlayListener(played);
        view.play(reports.info.getTranspondIP(), reports.info.getTranspondPort(), "CAM0013", OPEN, 1,
                RuntimeEnvironment.getApplication());
        // Waits for either outcome, so a failed play shows up in the assertion below rather than
        // as a timeout.
        await(() -> played.success != null || played.failure != null);
        assertEquals("播放成功", played.success);
        view.stop();
        DDYSDKManager.getInstance().unregisterHandleListener(reports);
    }

    static float ratio(VideoPlayView view) {
        // Reads the view's private zoom ratio.
        return ReflectionHelpers.getField(view, "totalRatio");
    }

    static MotionEvent touch(int action, float... xy) {
        // xy holds x, y pairs, one per pointer; an odd last value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer i gets id i, so index 1 in the action flags above means the second finger.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time, event time, meta and button state, device, edge flags, source and flags are
        // all 0, with precision 1.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
