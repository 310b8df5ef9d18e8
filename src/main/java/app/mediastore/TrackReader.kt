package app.mediastore

import android.database.Cursor
import androidx.media3.common.MediaItem
import r7.CursorRows

object TrackReader {

    /**
     * A null cursor throws IllegalStateException; only the result itself is nullable.
     */
    fun readTrack(cursor: Cursor?): MediaItem? =
        CursorRows.mapSingle(checkNotNull(cursor), ::track)
}
