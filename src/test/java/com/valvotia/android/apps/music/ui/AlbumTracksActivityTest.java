/*
 * Opens the album-tracks screen for one album, passed as a MediaItem bundle under the "album"
 * extra, and checks its title, artist header and rows. It then taps a row and checks which track
 * the playback control holds. LibraryHost's media supplies the ids, both the album id used to
 * build the request and the track id expected afterwards.
 */
package com.valvotia.android.apps.music.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.album.LibraryHost;
import com.valvotia.android.apps.music.media.MediaServiceBinder;
import jp.welmerex.ValvoTia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

@RunWith(RobolectricTestRunner.class)
public class AlbumTracksActivityTest {

    @Test
    public void theAlbumsTracksAreListedInTrackOrderAndPlayFromTheChosenOne() {
        final LibraryHost host = new LibraryHost();
        // The album's media id is "content:audio:album:" followed by the library's album id. The
        // title and artist set here are what the screen's title and artist header must show.
        final MediaItem album = new MediaItem.Builder()
                .setMediaId("content:audio:album:" + host.media.albumId("Quiet Rooms"))
                .setMediaMetadata(new MediaMetadata.Builder().setTitle("Quiet Rooms").setArtist("Maya Stone").build())
                .build();
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumTracksActivity.class)
                .putExtra("album", album.toBundle());
        final AlbumTracksActivity activity = Robolectric.buildActivity(AlbumTracksActivity.class, intent).setup().get();
        final ListView list = activity.findViewById(android.R.id.list);
        // Quiet Rooms holds three tracks, so three rows must be laid out before any row is read.
        host.await(() -> list.getChildCount() == 3);

        assertEquals("Quiet Rooms", activity.getTitle().toString());
        assertEquals("Maya Stone", ((TextView) activity.findViewById(R.id.media_album_artist)).getText().toString());
        // Each row's first line starts with the track number, so the third row, index 2, reads "3.
        // Harbor Song".
        assertEquals("3. Harbor Song", ((TextView) list.getChildAt(2).findViewById(R.id.line1)).getText().toString());
        // More than one artist on the album: each row names its artist.
        assertEquals("The Harbor Lights", ((TextView) list.getChildAt(2).findViewById(R.id.line2)).getText().toString());

        // Clicking position 1, the album's second track, opens the next screen; the playback
        // control must then hold Open Window, the track at that position.
        list.performItemClick(list.getChildAt(1), 1, 0);
        host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(host.media.trackId("Open Window"), MediaServiceBinder.getPlaybackControl().currentItemId());
    }
}
