package com.valvotia.android.apps.music.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import app.album.LibraryHost;
import com.valvotia.android.apps.music.media.MediaServiceBinder;
import jp.welmerex.ValvoTia.R;
import stubs.mediastore.MediaStoreStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecentlyAddedTracksActivityTest {
    /**
     * 24 * 3600 is int arithmetic giving 86,400, and the 1000L factor makes the product a long:
     * 86,400,000 ms.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tracksAddedInTheLast28DaysAreListedNewestFirst() throws IOException {
        // The scanner dates each track by its file: a day old, Lanterns a minute, Northbound 29 days.
        final long now = System.currentTimeMillis();
        final File music = copy(new File(MediaStoreStandIn.DEFAULT_FOLDER, "Music"), folder.getRoot(), now - DAY);
        new File(music, "The Harbor Lights/Evening Tide/03 Lanterns.wav").setLastModified(now - 60_000);
        new File(music, "Maya Stone/Paper Skies/02 Northbound.wav").setLastModified(now - 29 * DAY);
        // The host is built only after the files are dated, and on the temporary root rather than
        // the default folder.
        final LibraryHost host = new LibraryHost(folder.getRoot());
        final RecentlyAddedTracksActivity activity =
                Robolectric.buildActivity(RecentlyAddedTracksActivity.class).setup().get();
        final ListView list = activity.findViewById(android.R.id.list);
        host.await(() -> list.getCount() == 7);

        assertEquals("Lanterns", ((TextView) list.getChildAt(0).findViewById(R.id.line1)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(host.media.trackId("Lanterns"), MediaServiceBinder.getPlaybackControl().currentItemId());
    }

    /**
     * Recurses through the tree: directories are created and walked, and files are copied and
     * given the modified time, while directories keep their own times. Returns the copy of from,
     * here the Music folder under the temporary root.
     */
    private static File copy(File from, File into, long modified) throws IOException {
        final File to = new File(into, from.getName());
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, to, modified);
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
            to.setLastModified(modified);
        }
        return to;
    }
}
