/*
 * Reads a single playlist MediaItem from the cursor through mapFirst, so the result may be null; a
 * null cursor throws.
 */
package app.mediastore

import android.database.Cursor
import androidx.media3.common.MediaItem
import r7.CursorRows

object PlaylistReader {
    fun readPlaylist(cursor: Cursor?): MediaItem? =
        CursorRows.mapFirst(checkNotNull(cursor), ::playlist)
}
