/*
 * Starts ChildrenActivity with a Children extra parsed from H5 JSON the way LoginActivity passes
 * it. The first test checks the title, the loaded page, in-view link handling, the progress bar
 * and the back button through Robolectric's WebView shadow. The second adds history entries by
 * hand as the engine would, takes the activity through stop and restart, and checks that the back
 * key walks back through the page history before finishing.
 */
package com.misanix.family.unfinished;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misanix.family.R;
import com.misanix.family.bean.Children;
import com.misanix.family.utils.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChildrenActivityTest {

    /** LoginActivity parses the H5 event's JSON into Children and sends it as "children". */
    private static Intent page() {
        // WebVCTitle becomes the title text and WebVCUrl the page loaded into the WebView.
        Children children = (Children) GsonUtils.getInstance().analysis(
                "{\"WebVCTitle\":\"阳光幼儿园\",\"WebVCUrl\":\"http://127.0.0.1:9/school/index.html\"}", Children.class);
        return new Intent(RuntimeEnvironment.getApplication(), ChildrenActivity.class).putExtra("children", children);
    }

    @Test
    public void showsThePageUnderItsTitleWithProgressAndBack() {
        ChildrenActivity activity = Robolectric.buildActivity(ChildrenActivity.class, page()).setup().get();

        assertEquals("阳光幼儿园", ((TextView) activity.findViewById(R.id.children_title)).getText().toString());
        WebView page = (WebView) activity.findViewById(R.id.children_wb);
        // The shadow records the last URL handed to the WebView, which shows what the activity
        // loaded.
        assertEquals("http://127.0.0.1:9/school/index.html", shadowOf(page).getLastLoadedUrl());

        // Links open in the same view.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:9/school/news.html"));
        assertEquals("http://127.0.0.1:9/school/news.html", shadowOf(page).getLastLoadedUrl());

        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar1);
        // At 40 the bar is shown with that value; at 100 it is hidden.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // The back button in the title bar finishes the activity.
        activity.findViewById(R.id.children_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingAndComingBackKeepsThePageAndTheBackKeyGoesBackThroughItBeforeLeaving() {
        ActivityController<ChildrenActivity> controller = Robolectric.buildActivity(ChildrenActivity.class, page()).setup();
        ChildrenActivity activity = controller.get();
        WebView page = (WebView) activity.findViewById(R.id.children_wb);
        // The engine enters each page it loads in the view's history.
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:9/school/news.html");
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());

        // A full stop and restart cycle must not reload the start page: the view still shows the
        // page reached last.
        controller.pause().stop().restart().resume();
        assertEquals("http://127.0.0.1:9/school/news.html", page.getUrl());

        // Keys other than back are not consumed, so the activity returns false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // With two history entries, the first back press returns to the start page without
        // finishing, and the second has nothing left to go back to and finishes.
        back(activity);
        assertEquals("http://127.0.0.1:9/school/index.html", page.getUrl());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    /** A press of the back key as the window hands it to the activity. */
    private static void back(ChildrenActivity activity) {
        KeyEvent.DispatcherState state = activity.getWindow().getDecorView().getKeyDispatcherState();
        // Dispatching both the down and the up event with the decor view's dispatcher state gives
        // the activity a tracked press, so handling on either event is exercised.
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
    }
}
