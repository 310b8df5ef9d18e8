/*
 * Drives the albums screen, whose list is a StickyListHeadersListView backed by an AlbumsAdapter.
 * It checks that each album gets a header letter, that the albums come in title order, and that a
 * click starts AlbumTracksActivity with the album as a MediaItem bundle.
 */
package com.valvotia.android.apps.music.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;

import app.album.AlbumsAdapter;
import app.album.LibraryHost;
import jp.welmerex.ValvoTia.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumsActivityTest {

    @Test
    public void albumsAreIndexedByTitleAndOneOpensItsTracks() {
        final LibraryHost host = new LibraryHost();
        final AlbumsActivity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        final StickyListHeadersListView sticky = activity.findViewById(android.R.id.list);
        final AlbumsAdapter adapter = (AlbumsAdapter) sticky.getAdapter();
        host.await(() -> adapter.getCount() == 3);

        // Each header is joined with its album's title, so with Evening Tide, Paper Skies and
        // Quiet Rooms the headers must read E, P and Q, in that order.
        final String[] headers = new String[3];
        for (int i = 0; i < 3; i++) {
            headers[i] = ((TextView) adapter.getHeaderView(i, null, sticky)).getText() + " "
                    + adapter.getItem(i).mediaMetadata.title;
        }
        assertEquals("E Evening Tide|P Paper Skies|Q Quiet Rooms", String.join("|", headers));
        // Row views come from the wrapped ListView; index 2 is Quiet Rooms, and its second line
        // shows the album's artist.
        final ListView list = sticky.getWrappedList();
        assertEquals("Maya Stone", ((TextView) list.getChildAt(2).findViewById(R.id.line2)).getText().toString());

        // The click on Quiet Rooms must start AlbumTracksActivity with that album's media id
        // inside the "album" bundle.
        list.performItemClick(list.getChildAt(2), 2, 0);
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumTracksActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("content:audio:album:" + host.media.albumId("Quiet Rooms"),
                MediaItem.fromBundle(next.getBundleExtra("album")).mediaId);
    }
}
