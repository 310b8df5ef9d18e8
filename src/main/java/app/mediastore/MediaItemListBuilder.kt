/*
 * Resolves each media item to its content Uri through getContentUri, returning the Uris as a list.
 */
package app.mediastore

import android.net.Uri
import app.mediastore.MediaStoreItemsKt.getContentUri
import androidx.media3.common.MediaItem
import kotlinx.coroutines.CoroutineScope

object MediaItemListBuilder {
    suspend fun CoroutineScope.runSuspend(items: List<MediaItem>): List<Uri> {
        // map keeps order and size, so three items give three Uris and an empty list gives an
        // empty list.
        val r = items.map {  getContentUri(it) }
        return r
    }
}
