package com.misanix.family.unfinished;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class ChildrenActivityTest {

    @Test
    public void showsThePageUnderItsTitleWithProgressAndBack() {
        // LoginActivity parses the H5 event's JSON into Children and sends it as "children".
        Children children = (Children) GsonUtils.getInstance().analysis(
                "{\"WebVCTitle\":\"阳光幼儿园\",\"WebVCUrl\":\"http://127.0.0.1:9/school/index.html\"}", Children.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildrenActivity.class)
                .putExtra("children", children);
        ChildrenActivity activity = Robolectric.buildActivity(ChildrenActivity.class, intent).setup().get();

        assertEquals("阳光幼儿园", ((TextView) activity.findViewById(R.id.children_title)).getText().toString());
        WebView page = (WebView) activity.findViewById(R.id.children_wb);
        assertEquals("http://127.0.0.1:9/school/index.html", shadowOf(page).getLastLoadedUrl());

        // Links open in the same view.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:9/school/news.html"));
        assertEquals("http://127.0.0.1:9/school/news.html", shadowOf(page).getLastLoadedUrl());

        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar1);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, bar.getVisibility());

        activity.findViewById(R.id.children_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
