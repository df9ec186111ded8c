/*
 * Checks PopupUtils' singleton popup: after load() with a screen size and show(), its window is
 * sized from that screen. The confirm button dismisses the window and fires onClose, and the
 * cancel button dismisses it and fires onNoClose, each once, which the test records as text in a
 * StringBuilder.
 */
package com.misanix.family.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;

import com.misanix.family.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopupUtilsTest {

    @Test
    public void confirmAndCancelEachReportOnceAndDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder calls = new StringBuilder();
        PopupUtils popup = PopupUtils.getInstance();
        // The screen size from which the popup's width and height are set.
        popup.load(activity, 1080, 1920);
        popup.setOnPopCloseListener(new PopupUtils.onPopCloseListener() {
            @Override
            public void onClose() {
                calls.append("close;");
            }

            @Override
            public void onNoClose() {
                calls.append("no;");
            }
        });
        popup.show();
        // Robolectric's record of the latest popup window shown in the application.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        // 810 is three quarters of 1080.
        assertEquals(810, window.getWidth());
        // 384 is a fifth of 1920.
        assertEquals(384, window.getHeight());

        window.getContentView().findViewById(R.id.poputils_confirm).performClick();
        assertFalse(window.isShowing());
        // Only onClose ran, and only once.
        assertEquals("close;", calls.toString());

        // one callback per tap: cancel reports onNoClose once
        calls.setLength(0);
        // The window was dismissed, so the popup is loaded and shown again to get a new one.
        popup.load(activity, 1080, 1920);
        popup.show();
        window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // poputils_canner is the cancel button.
        window.getContentView().findViewById(R.id.poputils_canner).performClick();
        assertFalse(window.isShowing());
        assertEquals("no;", calls.toString());
    }
}
