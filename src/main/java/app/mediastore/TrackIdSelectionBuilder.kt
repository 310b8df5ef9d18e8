package app.mediastore

import androidx.media3.common.MediaItem
import app.mediastore.MediaStoreItemsKt.getItemIdFor
import kotlinx.coroutines.CoroutineScope

object TrackIdSelectionBuilder {
    // Builds a selection clause matching the track ids of the given items.
    suspend fun CoroutineScope.runSuspend(items: List<MediaItem>): String {
        val r = items.map { it.mediaId }
        // Ids are joined unquoted by commas; an empty list yields "_id IN ()".
        return "_id IN (${r.map { getItemIdFor("track", it) }.joinToString(",")})"
    }
}
