/*
 * Maps a playlist cursor's rows to MediaItems through playlist; a null cursor throws
 * IllegalStateException.
 */
package app.mediastore

import android.database.Cursor
import androidx.media3.common.MediaItem
import r7.CursorRows

object PlaylistListReader2 {
    fun readPlaylists(cursor: Cursor?): List<MediaItem> =
        CursorRows.mapRows(
            checkNotNull(cursor),
            ::playlist,
        )
}
