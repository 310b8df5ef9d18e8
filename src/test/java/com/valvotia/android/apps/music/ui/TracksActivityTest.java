package com.valvotia.android.apps.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import app.album.LibraryHost;
import app.album.TrackAdapter;
import com.valvotia.android.apps.music.media.MediaServiceBinder;
import jp.welmerex.ValvoTia.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TracksActivityTest {

    @Test
    public void aTrackPlaysTheIndexFromItsPosition() {
        final LibraryHost host = new LibraryHost();
        final TracksActivity activity = Robolectric.buildActivity(TracksActivity.class).setup().get();
        final StickyListHeadersListView sticky = activity.findViewById(android.R.id.list);
        final TrackAdapter adapter = (TrackAdapter) sticky.getAdapter();
        host.await(() -> adapter.getCount() == 8);

        // Harbor Lights, Harbor Song, Lanterns, Northbound, ...
        final ListView list = sticky.getWrappedList();
        assertEquals("Northbound", ((TextView) list.getChildAt(3).findViewById(R.id.line1)).getText().toString());
        // The header comes from the adapter for position 3; passing null as the convert view makes
        // it build a new one.
        assertEquals("N", ((TextView) adapter.getHeaderView(3, null, sticky)).getText().toString());

        // The id argument is 0, so Northbound being the current item below rests on position 3
        // alone.
        list.performItemClick(list.getChildAt(3), 3, 0);
        host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName()
                .endsWith("MediaPlaybackActivity"));
        assertEquals(host.media.trackId("Northbound"), MediaServiceBinder.getPlaybackControl().currentItemId());
        assertTrue(MediaServiceBinder.getPlaybackControl().isPlaying());
    }
}
