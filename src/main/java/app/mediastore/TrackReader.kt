/*
 * Builds a single track MediaItem through mapFirstRow and trackFromCursorItem, which is imported
 * as track; the result may be null, and a null cursor throws.
 */
package app.mediastore

import android.database.Cursor
import androidx.media3.common.MediaItem
import app.mediastore.MediaStoreItemsKt.trackFromCursorItem as track
import cursors.mapFirstRow

object TrackReader {

    fun readTrack(cursor: Cursor?): MediaItem? =
        checkNotNull(cursor).mapFirstRow(::track)
}
