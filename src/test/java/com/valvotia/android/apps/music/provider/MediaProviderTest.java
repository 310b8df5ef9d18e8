/*
 * Tests the provider behind TrackExtrasColumns through the ContentResolver. It covers insert,
 * update, query and delete, the operations the provider rejects, and the upgrade of a version-1
 * database whose lyrics table moves into track extras. row() reads the three lyrics columns for a
 * key as one comma-joined string, or returns null when no row exists.
 */
package com.valvotia.android.apps.music.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.media.ResourceIds;
import com.valvotia.android.apps.music.provider.MediaContract.TrackExtrasColumns;

@RunWith(RobolectricTestRunner.class)
public class MediaProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** lyrics_id, lyrics_found_by and lyrics_additional_timing of the row with the given key. */
    private String row(String key) {
        try (Cursor c = resolver.query(TrackExtrasColumns.CONTENT_URI,
                new String[] {"lyrics_id", "lyrics_found_by", "lyrics_additional_timing"}, "key=?", new String[] {key}, null)) {
            // A null lyrics_id is joined as the text null, which is how a missing id appears in
            // the expected strings.
            return c.moveToFirst() ? c.getString(0) + "," + c.getInt(1) + "," + c.getLong(2) : null;
        }
    }

    @Test
    public void insertUpdateQueryDelete() {
        final String key = TrackExtrasColumns.buildKey("Song", "Band", "LP");
        final ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("lyrics_id", "L1");
        final Uri item = resolver.insert(TrackExtrasColumns.CONTENT_URI, values);
        // Only key and lyrics_id were given, so lyrics_found_by reads -1 and
        // lyrics_additional_timing reads 0 by default.
        assertEquals("L1,-1,0", row(key));

        values.clear();
        values.put("lyrics_found_by", 1);
        assertEquals(1, resolver.update(item, values, null, null));
        assertEquals("L1,1,0", row(key));

        // The item URI adds its id to the caller's selection.
        assertEquals(0, resolver.delete(item, "key=?", new String[] {"other"}));
        assertEquals(1, resolver.delete(item, null, null));
        assertEquals(null, row(key));

        // Inserting through an item URI and querying an unhandled path both throw
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(item, values));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(Uri.parse("content://jp.welmerex.ValvoTia/lyrics"), null, null, null, null));
    }

    @Test
    public void version1LyricsTableMovesToTrackExtras() {
        // The database file is written and closed before the first resolver call in this test, so
        // the provider opens a version-1 file and upgrades it.
        final File file = context.getDatabasePath("valvoTia.db");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE lyrics (key TEXT, id TEXT, auto TEXT, timing REAL)");
            db.execSQL("INSERT INTO lyrics VALUES ('a', 'L1', 'true', 1.5), ('b', NULL, 'true', 0.25), ('c', 'L3', 'false', 0)");
            db.setVersion(1);
        }

        // Timing in seconds becomes negated milliseconds, so 1.5 gives -1500 and 0.25 gives -250.
        // Auto true becomes 1 and false becomes 0, except that row b, which has no id, gets -1.
        // Keys are rehashed with ResourceIds.hash.
        assertEquals("L1,1,-1500", row(ResourceIds.hash("a")));
        assertEquals("null,-1,-250", row(ResourceIds.hash("b")));
        assertEquals("L3,0,0", row(ResourceIds.hash("c")));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name='lyrics'", null)) {
            // No lyrics entry is left in sqlite_master, so the old table was dropped after its
            // rows moved.
            assertFalse(c.moveToFirst());
        }
    }
}
