package app.media;

import android.content.ContentValues;
import android.content.Context;

/**
 * Writes the lyrics columns of a track's track_extras row, the row found by the key of title,
 * artist and album. A track without a row gets one.
 */
public final class LyricsSaver {

    private LyricsSaver() {
    }

    public static void save(Context context, String title, String artist, String album,
            ContentValues values) {
        TrackExtrasKt.saveSlideshowAlbumPreference(context.getContentResolver(), title, artist, album, values);
    }
}
