/*
 * Checks that SlideshowSettings reads a track-extras row from a Cursor, both through its
 * constructor and through loadFromCursor, and that reloading from another cursor or from null
 * replaces the earlier values.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.valvotia.android.apps.music.provider.MediaContract.TrackExtrasColumns;

@RunWith(RobolectricTestRunner.class)
public class SlideshowSettingsTest {

    @Test
    public void readsTheTrackRowAndFallsBackToDefaults() {
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final ContentValues values = new ContentValues();
        // The row's key combines title, artist and album through buildKey; the insert returns the
        // row's own URI, which the later query and update both use.
        values.put("key", TrackExtrasColumns.buildKey("Song", "Band", "LP"));
        values.put("lyrics_id", "L1");
        values.put("lyrics_found_by", 1);
        values.put("slideshow_for_track", 1);
        final Uri item = resolver.insert(TrackExtrasColumns.CONTENT_URI, values);
        final SlideshowSettings settings;
        try (Cursor c = resolver.query(item, null, null, null, null)) {
            settings = new SlideshowSettings(c);
        }
        assertEquals("L1", settings.getLyricsId());
        assertEquals(1, settings.getLyricsFoundBy());
        assertTrue(settings.shouldShowSlideshow());

        // A stored source other than -1, 0 or 1 reads as not found.
        values.clear();
        values.put("lyrics_found_by", 7);
        // Only lyrics_found_by changes, because values was cleared first; the other columns keep
        // their stored values.
        resolver.update(item, values, null, null);
        try (Cursor c = resolver.query(item, null, null, null, null)) {
            settings.loadFromCursor(c);
        }
        assertEquals(-1, settings.getLyricsFoundBy());

        // No row: the columns' defaults.
        settings.loadFromCursor(null);
        assertNull(settings.getLyricsId());
        assertEquals(-1, settings.getLyricsFoundBy());
        assertFalse(settings.shouldShowSlideshow());
        assertTrue(settings.isSlideshowEnabled());
    }
}
