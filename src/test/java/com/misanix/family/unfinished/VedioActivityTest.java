package com.misanix.family.unfinished;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.misanix.family.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VedioActivityTest {

    @Test
    public void showsThePhonesVideosInTheGrid() {
        // Two videos in the phone's media store, as the camera app leaves them.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        insert(resolver, 2097152, "party.mp4");
        insert(resolver, 524288, "garden.mp4");

        VedioActivity activity = Robolectric.buildActivity(VedioActivity.class).setup().get();

        GridView grid = (GridView) activity.findViewById(R.id.vedio_gv);
        ListAdapter adapter = grid.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("party.mp4\n2.0M", ((TextView) adapter.getView(0, null, grid)).getText().toString());
        assertEquals("garden.mp4\n0.5M", ((TextView) adapter.getView(1, null, grid)).getText().toString());
    }

    private static void insert(ContentResolver resolver, long size, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
        values.put(MediaStore.Video.Media.SIZE, size);
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
