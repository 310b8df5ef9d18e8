package app.media

import android.content.Context
import android.provider.MediaStore
import androidx.media3.common.MediaItem
import app.mediastore.MediaStoreItemsKt.getPlaylistProjection
import app.mediastore.MediaStoreRepository

object MediaItemsUtil {
    /**
     * Every playlist of the MediaStore, sorted by name. It blocks on the query, so callers run it
     * off the main thread.
     */
    fun loadPlaylists(context: Context): List<MediaItem> =
        context.contentResolver.query(
            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            getPlaylistProjection(),
            null,
            null,
            MediaStore.Audio.Playlists.NAME
        ).use { MediaStoreRepository.PlaylistListReader(it) }
}
