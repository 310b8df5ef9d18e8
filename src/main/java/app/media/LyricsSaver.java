package app.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.valvotia.android.apps.music.provider.MediaContract;

/**
 * Writes the lyrics columns of a track's track_extras row, the row found by the key of title,
 * artist and album. A track without a row gets one.
 */
public final class LyricsSaver {

    private LyricsSaver() {
    }

    public static void save(Context context, String title, String artist, String album,
            ContentValues values) {
        ContentResolver resolver = context.getContentResolver();
        String key = MediaContract.TrackExtrasColumns.buildKey(title, artist, album);
        int count = resolver.update(MediaContract.TrackExtrasColumns.CONTENT_URI, values, "key=?",
                new String[]{key});
        if (count == 0) {
            ContentValues row = new ContentValues(values);
            row.put("key", key);
            resolver.insert(MediaContract.TrackExtrasColumns.CONTENT_URI, row);
        }
    }
}
