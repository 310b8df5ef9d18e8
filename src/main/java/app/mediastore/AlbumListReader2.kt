/*
 * Maps an album cursor's rows to MediaItems through album; a null cursor throws
 * IllegalStateException.
 */
package app.mediastore

import android.database.Cursor
import androidx.media3.common.MediaItem
import r7.CursorRows

object AlbumListReader2 {
    fun readAlbums(cursor: Cursor?): List<MediaItem> =
        CursorRows.mapRows(checkNotNull(cursor), ::album)
}
