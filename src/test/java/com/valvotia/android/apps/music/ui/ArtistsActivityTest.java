/*
 * Checks the artists screen's ExpandableListView. Each group row shows an index letter, the artist
 * and an album count. Expanding a group lists its albums with track counts, and clicking an album
 * starts AlbumTracksActivity with that album.
 */
package com.valvotia.android.apps.music.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;

import app.album.LibraryHost;
import jp.welmerex.ValvoTia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArtistsActivityTest {

    @Test
    public void artistsExpandToTheirAlbumsAndAnAlbumOpensItsTracks() {
        final LibraryHost host = new LibraryHost();
        final ArtistsActivity activity = Robolectric.buildActivity(ArtistsActivity.class).setup().get();
        final ExpandableListView list = activity.findViewById(android.R.id.list);
        // The test waits for group 0's child count as well as the group count, so the album rows
        // exist once expandGroup runs. Maya Stone, group 0, has two albums.
        host.await(() -> list.getExpandableListAdapter().getGroupCount() == 2
                && list.getExpandableListAdapter().getChildrenCount(0) == 2);

        final View first = list.getChildAt(0);
        assertEquals("M", ((TextView) first.findViewById(R.id.index)).getText().toString());
        assertEquals("Maya Stone", ((TextView) first.findViewById(R.id.line1)).getText().toString());
        assertEquals("2 albums", ((TextView) first.findViewById(R.id.line2)).getText().toString());

        list.expandGroup(0);
        // After expanding, row 0 is the Maya Stone group and rows 1 and 2 are its albums, Paper
        // Skies and Quiet Rooms. The other artist's group follows, so there are more than three
        // children.
        host.await(() -> list.getChildCount() > 3);
        // Quiet Rooms has a track by another artist.
        assertEquals("2 of 3 tracks (Maya Stone)",
                ((TextView) list.getChildAt(2).findViewById(R.id.line2)).getText().toString());
        // Row 1 is Paper Skies, so the started activity must carry that album's id.
        list.performItemClick(list.getChildAt(1), 1, 0);
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumTracksActivity.class.getName(), next.getComponent().getClassName());
        final MediaItem album = MediaItem.fromBundle(next.getBundleExtra("album"));
        assertEquals("content:audio:album:" + host.media.albumId("Paper Skies"), album.mediaId);
    }
}
