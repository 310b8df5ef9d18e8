package app.media

import android.content.ContentResolver
import android.content.ContentValues
import com.valvotia.android.apps.music.provider.MediaContract

/**
 * Writes [values] into the track-extras row of the track (title, artist, album), inserting the row
 * when the track has none yet. Blocking: call it on a background dispatcher.
 */
fun saveSlideshowAlbumPreference(resolver: ContentResolver, title: String?, artist: String?, album: String?, values: ContentValues) {
    val key = MediaContract.TrackExtrasColumns.buildKey(title, artist, album)
    values.put("key", key)
    if (resolver.update(MediaContract.TrackExtrasColumns.CONTENT_URI, values, "key=?", arrayOf(key)) == 0) {
        resolver.insert(MediaContract.TrackExtrasColumns.CONTENT_URI, values)
    }
}
