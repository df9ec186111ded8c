/*
 * Tests VedioActivity's grid of the device's videos. The first test inserts rows into
 * Robolectric's media store and checks each cell's label of name and size. The second test
 * registers a Media provider that hands out a cursor the test keeps. With it the test checks that
 * the activity closes the cursor and that, after a tap on a video, it reads the whole file into
 * videoBytes. It also checks, through /proc/self/fd, that the file is no longer open afterwards.
 */
package com.misanix.family.unfinished;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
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

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VedioActivityTest {

    @Test
    public void showsThePhonesVideosInTheGrid() {
        // Two videos in the phone's media store, as the camera app leaves them.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // 2097152 bytes is 2 × 1048576, so the label shows 2.0M.
        insert(resolver, 2097152, "party.mp4");
        // 524288 bytes is half of 1048576, shown as 0.5M.
        insert(resolver, 524288, "garden.mp4");

        VedioActivity activity = Robolectric.buildActivity(VedioActivity.class).setup().get();

        GridView grid = (GridView) activity.findViewById(R.id.vedio_gv);
        ListAdapter adapter = grid.getAdapter();
        // One cell per video, in the order they were inserted.
        assertEquals(2, adapter.getCount());
        // The label is the display name, a newline, then the size in megabytes to one decimal
        // place.
        assertEquals("party.mp4\n2.0M", ((TextView) adapter.getView(0, null, grid)).getText().toString());
        assertEquals("garden.mp4\n0.5M", ((TextView) adapter.getView(1, null, grid)).getText().toString());
    }

    @Test
    public void theMediaStoreCursorIsClosedAndSoIsATappedVideo() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "party.mp4");
        // A real 5000-byte file, so the read length and the open-file check have something to
        // measure.
        Files.write(video.toPath(), new byte[5000]);
        // Columns for path, size, id and display name; the row below fills them in the same order.
        Media.cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME});
        Media.cursor.addRow(new Object[]{video.getPath(), "5000", "1", "party.mp4"});
        // Registered under the media authority, so the activity's media store query reaches
        // Media.query.
        Robolectric.setupContentProvider(Media.class, "media");

        VedioActivity activity = Robolectric.buildActivity(VedioActivity.class).setup().get();
        // The activity must close the cursor once it has filled the grid.
        assertTrue(Media.cursor.isClosed());

        GridView grid = (GridView) activity.findViewById(R.id.vedio_gv);
        // Clicks position 0; the null view and id 0 are enough for the activity's item listener.
        grid.performItemClick(null, 0, 0);
        // All 5000 bytes are read.
        assertEquals(5000, activity.videoBytes.length);
        assertFalse(isOpen(video));
    }

    /** Whether this process holds the file open (Linux). */
    private static boolean isOpen(File file) throws IOException {
        // Each fd link points to the resolved absolute path, so the file's canonical path is used
        // for the comparison.
        Path path = file.getCanonicalFile().toPath();
        // Each entry in /proc/self/fd is a link to one file this process has open.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(path)) {
                        return true;
                    }
                } catch (IOException e) {
                    // closed while listed
                }
            }
        }
        return false;
    }

    /** The phone's media store, keeping the cursor it hands out. */
    public static class Media extends com.misanix.family.activity.ChatActivityTest.Media {
        /**
         * Static so the test can set it before the provider is created and check it after the
         * activity has used it.
         */
        static MatrixCursor cursor;

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            return cursor;
        }
    }

    private static void insert(ContentResolver resolver, long size, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // Stored under Movies/, with an mp4 MIME type and the given size, all of which the
        // activity reads.
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
        values.put(MediaStore.Video.Media.SIZE, size);
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
