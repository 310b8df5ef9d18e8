package app.album

import android.app.Application
import android.icu.text.AlphabeticIndex
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import app.main.AppProvider
import app.mediastore.MediaStoreRepository
import app.mediastore.MediaStoreItemsKt.getItemId
import app.media.AlphabeticIndexBuilder
import app.recovery.ResultState
import app.recovery.CoroutineRunner
import app.recovery.LoadState
import app.recovery.toLoadState
import com.valvotia.android.apps.music.media.MediaServiceBinder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.shareIn

/**
 * AlbumViewModel with Flow-based integration.
 *
 * Key features:
 * - Flow-based album list grouped into an alphabet index
 * - Suspend functions for delete/enqueue operations
 */
class AlbumsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: MediaStoreRepository =
        AppProvider.provideMediaStoreRepository(application)
    /**
     * Built on Default so the index isn't built on the main thread. Eager sharing with replay 1
     * starts collecting as soon as the ViewModel exists and hands late collectors the latest
     * index.
     */
    private val stateFlow = SortedAlbumFlow(repository.observeAlbums())
        .flowOn(Dispatchers.Default)
        .toLoadState()
        .shareIn(
            viewModelScope,
            SharingStarted.Eagerly,
            replay = 1
        )

    private var job: Job? = null

    /**
     * Exposed Flow for album list with alphabet index.
     */
    val albumFlow: Flow<LoadState<AlphabeticIndex<MediaItem>>> = stateFlow

    /**
     * Delete all tracks in an album.
     *
     * @param album Album MediaItem
     * @param callback Called with the ResultState
     */
    fun deleteAlbum(album: MediaItem, callback: (ResultState<*>) -> Unit) {
        // Deletes are not tracked, so several can run at once, unlike queueAlbum.
        viewModelScope.launch {
            val resultState = deleteTracks(album)
            callback(resultState)

        }
    }

    /**
     * Add all tracks in an album to queue, cancelling a previous request.
     *
     * @param album Album MediaItem
     * @param callback Called with the ResultState
     */
    fun queueAlbum(album: MediaItem, callback: (ResultState<*>) -> Unit) {
        // Only the latest queue request should run; an earlier one still in flight is cancelled
        // before the new one starts.
        job?.cancel()

        job = viewModelScope.launch {
            val resultState = enqueueTracks(album)
            callback(resultState)

        }

    }

    private suspend fun deleteTracks(album: MediaItem): ResultState<*> = CoroutineRunner.run {
        val tracks = repository.getAlbumTracks(album.mediaId)
        // Tracks are taken out of the playback queue before their MediaStore rows are deleted.
        withContext(Dispatchers.Default) {
            val binder = MediaServiceBinder.getPlaybackControl()
            tracks.map { getItemId(it) }.forEach { binder.removeFromQueue(it) }
        }
        val count = repository.deleteTracks(tracks)
        // A zero or negative count is treated as failure; the throw inside runAsResult becomes the
        // ResultState passed to the callback.
        if (count <= 0) {
            throw RuntimeException("Failed to delete tracks from MediaStore")
        }
    }

    private suspend fun enqueueTracks(album: MediaItem): ResultState<*> = CoroutineRunner.run {
        val tracks = repository.getAlbumTracks(album.mediaId)

        withContext(Dispatchers.Default) {

            val tracksIds = tracks.map { getItemId(it) }.toLongArray()

            // An album with no tracks skips open and play and still completes without error.
            if (tracksIds.isNotEmpty()) {
                val binder = MediaServiceBinder.getPlaybackControl()
                binder.open(tracksIds, 0)
                // Playback starts only once the whole album is in the queue.
                binder.play()
            }

        }
    }



    /**
     * Title selector for alphabet indexing.
     */
    private object TitleSelector : (MediaItem) -> CharSequence? {
        /**
         * Albums are indexed by metadata title, which may be null.
         */
        override fun invoke(mediaItem: MediaItem): CharSequence? {
            return mediaItem.mediaMetadata.title
        }
    }

    /**
     * Flow adapter that converts album list to an alphabet index.
     */
    private class SortedAlbumFlow(
        private val srcFlow: Flow<List<MediaItem>>
    ) : Flow<AlphabeticIndex<MediaItem>> {

        override suspend fun collect(collector: FlowCollector<AlphabeticIndex<MediaItem>>) {
            srcFlow.collect(SortedAlbumCollector(collector))
        }

        private class SortedAlbumCollector(
            private val dst: FlowCollector<AlphabeticIndex<MediaItem>>
        ) : FlowCollector<List<MediaItem>> {

            /**
             * Every list the repository emits rebuilds the whole index from scratch.
             */
            override suspend fun emit(value: List<MediaItem>) {
                val index = AlphabeticIndexBuilder.build(value, TitleSelector)
                dst.emit(index)
            }
        }
    }
}
