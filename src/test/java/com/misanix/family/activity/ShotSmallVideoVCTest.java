/*
 * Tests the short-video recording screen as it opens with no extras. The setup registers a back
 * camera as id 0 and a front one as id 1 with ShadowCamera, builds the screen and calls
 * surfaceCreated on the preview's fake surface holder, so the preview can set up its camera.
 * hold(n) presses the record button, advances the main looper n seconds and releases it;
 * recorded() reads the progress bar as whole seconds. pref() reads the values the screen leaves in
 * SPUtils as it finishes.
 */
package com.misanix.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import com.misanix.family.R;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.view.MovieRecorderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShotSmallVideoVCTest {

    private ActivityController<ShotSmallVideoVC> controller;
    private ShotSmallVideoVC activity;
    private MovieRecorderView preview;

    @Before
    public void openTheRecorder() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The switcher test expects id 1, the front camera, to be opened after one click.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // LoginActivity's "ShotSmallVideo" event opens the screen with no extras.
        controller = Robolectric.buildActivity(ShotSmallVideoVC.class).setup();
        activity = controller.get();
        preview = (MovieRecorderView) activity.findViewById(R.id.record_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) preview.findViewById(R.id.surfaceview)).getFakeSurfaceHolder();
        // Iterates over a copy, so the loop is not affected if a callback changes the holder's
        // list while it runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    private void hold(int seconds) {
        View button = activity.findViewById(R.id.record_controller);
        // Down and up both land at (10, 10) on the same button, making one press-and-hold.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances the looper's clock and runs the delayed tasks due by then, so the recording
        // timer ticks once per second of the hold.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private int recorded() {
        return ((ProgressBar) preview.findViewById(R.id.progressBar)).getProgress();
    }

    /** What LoginActivity.sendVideo reads when it comes back. */
    private String pref(String key) {
        return (String) SPUtils.get(activity.getApplicationContext(), key, "");
    }

    @Test
    public void holdRecordsReleaseStopsAndOkHandsTheFileBack() {
        assertEquals("", pref("video_path"));
        activity.findViewById(R.id.record_camera_switcher).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        hold(3);
        File file = preview.getRecordFile();
        assertTrue(file.exists());
        assertEquals(3, recorded());
        // Three more seconds after release leave the progress at 3, showing the timer stopped with
        // the release.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(3, recorded());

        activity.findViewById(R.id.record_Ok).performClick();
        assertEquals(file.getAbsolutePath(), pref("video_path"));
        assertEquals("ShotSmallVideoVC", pref("Activity"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecordingStopsAtTenSecondsAndDeleteLetsTheNextHoldRecordAgain() {
        // A 15 s hold is capped: the progress stops at 10.
        hold(15);
        assertEquals(10, recorded());
        File first = preview.getRecordFile();

        // Delete removes the recorded file and shows a toast, so the next hold starts a new
        // recording at 0.
        activity.findViewById(R.id.record_delete).performClick();
        assertEquals("删除成功,可重新录制", ShadowToast.getTextOfLatestToast());
        assertFalse(first.exists());

        hold(4);
        assertEquals(4, recorded());
        activity.findViewById(R.id.record_Ok).performClick();
        assertEquals(preview.getRecordFile().getAbsolutePath(), pref("video_path"));
        assertTrue(new File(pref("video_path")).exists());
    }

    @Test
    public void afterLeavingForAMomentTheButtonsStillWork() {
        hold(2);
        // Leaves the screen and comes back through every lifecycle step, then checks delete,
        // switch and OK still act.
        controller.pause().stop().restart().resume();

        activity.findViewById(R.id.record_delete).performClick();
        assertEquals("删除成功,可重新录制", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.record_camera_switcher).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        hold(3);
        assertEquals(3, recorded());
        activity.findViewById(R.id.record_Ok).performClick();
        assertEquals(preview.getRecordFile().getAbsolutePath(), pref("video_path"));
    }

    @Test
    public void backKeyAndTitleBackCancel() {
        hold(2);
        // The back key records no video path but still marks this screen as the one returned from.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("", pref("video_path"));
        assertEquals("ShotSmallVideoVC", pref("Activity"));
        assertTrue(activity.isFinishing());

        ShotSmallVideoVC again = Robolectric.buildActivity(ShotSmallVideoVC.class).setup().get();
        again.findViewById(R.id.title_back).performClick();
        // The title back button, unlike the back key, leaves the "Activity" value empty,
        // overwriting the one the back key saved.
        assertEquals("", pref("Activity"));
        assertTrue(again.isFinishing());
    }
}
