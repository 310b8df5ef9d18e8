/*
 * Maps each row handed over by mapRows to a track MediaItem; a null cursor throws
 * IllegalStateException before any mapping.
 */
package app.mediastore

import android.database.Cursor
import androidx.media3.common.MediaItem
import r7.CursorRows

object TrackListQuery {
    fun readTracks(cursor: Cursor?): List<MediaItem> =
        CursorRows.mapRows(
            checkNotNull(cursor),
            ::track,
        )
}
