/*
 * Tests the splash screen: with a saved token the application fetches the ad data at start into
 * the static MyApplication.welcomeData, and the splash shows the ad with a 5 s countdown; without
 * it, a plain 3 s countdown leads to login. Each test builds the activity with create() only, so
 * shown() can attach its watcher to the countdown view before start and resume. waitFor() polls
 * the main looper until a condition holds, and opensLogin() peeks at the next started intent
 * without taking it.
 */
package com.misanix.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.misanix.family.R;
import com.misanix.family.application.MyApplication;
import com.misanix.family.utils.SPUtils;

import localserver.LocalServers;
import localserver.StartServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app starts, the splash shows the server's ad or the plain countdown, then login. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private MyApplication app;

    @Before
    public void start() {
        LocalServers.start();
        // The field is static, so it is cleared for each test to start as a new process would,
        // with no ad fetched.
        MyApplication.welcomeData = null; // a new process
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    public static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each pass runs the posted work first, so a condition already met after one idle
            // returns without sleeping.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met at the last moment still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Real sleep gives work on other threads, such as the ad fetch, time to post its
            // results.
            Thread.sleep(50);
        }
    }

    private static boolean opensLogin(WelcomeActivity splash) {
        // peek leaves the intent in place, so the same check can run again in one test.
        Intent next = shadowOf(splash).peekNextStartedActivity();
        return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
    }

    /** The texts the countdown shows, from the start of the splash. */
    private static List<String> shown(TextView time) {
        final List<String> texts = new ArrayList<>();
        // Records every text set on the view after it changes, so the list holds each countdown
        // step in order.
        time.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    @Test
    public void savedTokenShowsTheServersAdAndItsPage() throws Exception {
        SPUtils.put(app, "Token", "tk-parent-1001");
        // Runs the application's start again now that the token is saved, which fetches the ad
        // before the splash is built.
        app.onCreate(); // the process starts with the token saved: the ad is fetched at start
        assertTrue(MyApplication.welcomeData.contains("\"state\":1"));

        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).create();
        final WelcomeActivity splash = controller.get();
        final TextView time = splash.findViewById(R.id.welcome_time);
        final List<String> texts = shown(time);
        controller.start().resume().visible();
        final ImageView icon = splash.findViewById(R.id.welcome_icon);
        waitFor(() -> texts.contains("跳过5s"), 10000);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Tapping the ad opens its page in the WebView and hides the picture.
        icon.performClick();
        WebView page = splash.findViewById(R.id.welcome_wv);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(LocalServers.base + "start/ad.html", shadowOf(page).getLastLoadedUrl());
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable, 15000);
        assertEquals(90, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // Waits 1.5 s and idles; no login intent means opening the ad page stopped the countdown.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertFalse("the countdown stopped", opensLogin(splash));

        // The back key ends the splash and goes to login even while the ad page is open.
        splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(opensLogin(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutTokenThePlainCountdownEndsAtLogin() throws Exception {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).create();
        final WelcomeActivity splash = controller.get();
        assertNull(MyApplication.welcomeData);
        final List<String> texts = shown((TextView) splash.findViewById(R.id.welcome_time));
        controller.start().resume().visible();
        // With no token there is no ad data, so only the 3 s countdown runs, then login.
        waitFor(() -> opensLogin(splash), 15000);
        assertEquals(Arrays.asList("跳过3s", "跳过2s", "跳过1s"), texts);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unknownTokenGetsNoAdAndTheCountdownTapOpensLogin() throws Exception {
        // A token the server does not know gets no ad, so the countdown starts at 3.
        SPUtils.put(app, "Token", "tk-nobody");
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).create();
        final WelcomeActivity splash = controller.get();
        final TextView time = splash.findViewById(R.id.welcome_time);
        final List<String> texts = shown(time);
        controller.start().resume().visible();
        waitFor(() -> !texts.isEmpty(), 10000);
        assertEquals("跳过3s", texts.get(0));
        // Tapping the countdown skips straight to login.
        time.performClick();
        assertTrue(opensLogin(splash));
    }

    @Test
    public void anAdWithoutAPictureCountsDownAndAPauseHoldsTheCountdownTillResume() throws Exception {
        // Changes the shared ad data in place; finally sets the type back to 0 so other tests
        // still get a picture ad.
        JsonObject ad = StartServers.data.getAsJsonArray("ads").get(0).getAsJsonObject();
        ad.addProperty("type", 1); // an ad of another type: no picture is shown
        try {
            SPUtils.put(app, "Token", "tk-parent-1001");
            ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).create();
            final WelcomeActivity splash = controller.get();
            final List<String> texts = shown((TextView) splash.findViewById(R.id.welcome_time));
            controller.start().resume().visible();
            waitFor(() -> texts.contains("跳过5s"), 10000);

            // Paused for 1.5 s while the looper idles; the recorded steps still run 5 to 1 once
            // each, so the countdown waited for resume instead of skipping ahead.
            controller.pause(); // the notification shade is pulled down for a moment
            Thread.sleep(1500);
            ShadowLooper.idleMainLooper();
            controller.resume();
            waitFor(() -> opensLogin(splash), 15000);
            assertEquals(Arrays.asList("跳过5s", "跳过4s", "跳过3s", "跳过2s", "跳过1s"), texts);
        } finally {
            ad.addProperty("type", 0);
        }
    }
}
