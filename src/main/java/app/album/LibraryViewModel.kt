/*
 * Builds a shared, alphabetically indexed list of artists paired with their albums, and offers
 * actions that delete or enqueue an album's or artist's tracks. Each artist list from the
 * repository restarts loading: artists are published first with empty album lists, then albums are
 * filled in one artist at a time and copies are republished in batches. IndexedArtistsFlow turns
 * each published list into an AlphabeticIndex, and the results are mapped to load states and
 * shared with the latest one replayed. Actions run through CoroutineRunner and report a
 * ResultState to a callback; a new enqueue request cancels one still running.
 */
package app.album

import android.app.Application
import android.icu.text.AlphabeticIndex
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import app.main.AppProvider
import app.mediastore.MediaStoreRepository
import app.mediastore.MediaStoreItemsKt.getItemId
import app.recovery.CoroutineRunner
import app.recovery.LoadState
import app.recovery.toLoadState
import app.recovery.ResultState
import com.valvotia.android.apps.music.media.MediaServiceBinder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import kotlinx.coroutines.Dispatchers
import player.PlaybackStatus
import app.media.AlphabeticIndexBuilder

class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: MediaStoreRepository = AppProvider.provideMediaStoreRepository(application)
    private val mediaController: PlaybackStatus = MediaServiceBinder.getPlaybackControl()

    private val indexStateFlow =
            repository
            .observeArtists()
            .transformLatest { artistItems ->
                Logger.log("found %d artists", artistItems.size)

                // Artists are emitted first with empty album lists so they can be shown before any
                // albums load. The list is then filled in place and a copy of it emitted again.
                val artists = artistItems.map { it to emptyList<MediaItem>() }.toMutableList()
                // The copy matters because later writes into artists would otherwise change a list
                // already sent downstream; toMutableList also yields the ArrayList that
                // AlphabeticIndexCollector casts to.
                emit(artists.toMutableList())

                val batchSize = 64
                // The timer is reset after each publish, so each log line times one batch.
                var startTimeMillis = SystemClock.elapsedRealtime()
                for (i in artists.indices) {
                    val (artist, _) = artists[i]

                    // transformLatest cancels this block when a new artist list arrives, so a
                    // stale load stops at its next suspension point, at the latest its next emit.
                    val albums = repository.getArtistAlbums(artist.mediaId)
                    artists[i] = artist to albums

                    // Publish the partially loaded list every batch and once at the end
                    if (i > 0 && i % batchSize == 0 || i == artists.size - 1) {
                        emit(artists.toMutableList())

                        // At i = 199 of 200 artists, 199 % 64 is 7, so count is 200 % 64 = 8; when
                        // the last index is a multiple of 64, count is 64.
                        val count = if (i % batchSize == 0) batchSize else artists.size % batchSize

                        Logger.log(
                            "read albums for %d artists in %.3f seconds",
                            count,
                            (SystemClock.elapsedRealtime() - startTimeMillis) / 1000.0f
                        )

                        startTimeMillis = SystemClock.elapsedRealtime()
                    }
                }
            }
            .let { IndexedArtistsFlow(it) }
            .flowOn(Dispatchers.Default)
            .toLoadState()
            .shareIn(viewModelScope, SharingStarted.Eagerly, 1)

    /**
     * Returns the title of the pair's first element, the artist item; it is the selector passed to
     * AlphabeticIndexBuilder.build.
     */
    private object AlbumTitleSelector : (Pair<MediaItem, List<MediaItem>>) -> CharSequence? {
        override fun invoke(artistToAlbums: Pair<MediaItem, List<MediaItem>>) =
            artistToAlbums.first.mediaMetadata.title
    }

    private class AlphabeticIndexCollector(
        private val downstream: FlowCollector<AlphabeticIndex<Pair<MediaItem, List<MediaItem>>>>
    ) : FlowCollector<List<Pair<MediaItem, List<MediaItem>>>> {

        /**
         * Builds a fresh index for every list received; the cast holds only while upstream emits
         * ArrayList instances.
         */
        override suspend fun emit(value: List<Pair<MediaItem, List<MediaItem>>>) {
            val index = AlphabeticIndexBuilder.build(
                value as ArrayList<Pair<MediaItem, List<MediaItem>>>,
                AlbumTitleSelector
            )

            downstream.emit(index)
        }
    }

    private class IndexedArtistsFlow(
        private val source: Flow<List<Pair<MediaItem, List<MediaItem>>>>,
    ) : Flow<AlphabeticIndex<Pair<MediaItem, List<MediaItem>>>> {

        /**
         * Each collection wraps the given collector, so every list from source reaches it as an
         * index, with no state kept between collections.
         */
        override suspend fun collect(
            collector: FlowCollector<AlphabeticIndex<Pair<MediaItem, List<MediaItem>>>>
        ) {
            source.collect(AlphabeticIndexCollector(collector))
        }
    }

    val indexFlow: Flow<LoadState<AlphabeticIndex<Pair<MediaItem, List<MediaItem>>>>> = indexStateFlow

    /**
     * Set only by the enqueue methods; deletes neither set nor cancel it.
     */
    private var activeJob: Job? = null

    /**
     * Tracks are first removed from the playback queue, then deleted from the store; a deleted
     * count of zero or less becomes an exception.
     */
    private suspend fun deleteTracks(tracks: List<MediaItem>) {
        withContext(Dispatchers.Default) {
            tracks.map { getItemId(it) }.forEach { mediaController.removeFromQueue(it) }
        }

        val deletedCount = repository.deleteTracks(tracks)
        if (deletedCount <= 0) {
            throw RuntimeException("Failed to delete tracks from MediaStore")
        }
    }

    private suspend fun enqueueTracks(tracks: List<MediaItem>) {
        withContext(Dispatchers.Default) {
            val itemIds = tracks.map { getItemId(it) }.toLongArray()
            // An empty track list skips both opening the queue and starting playback.
            if (itemIds.isNotEmpty()) {
                mediaController.open(itemIds, 0)
                mediaController.play()
            }
        }
    }

    private suspend fun deleteAlbumTracks(album: MediaItem): ResultState<*> =
        CoroutineRunner.run {
            deleteTracks(repository.getAlbumTracks(album.mediaId))
        }

    private suspend fun deleteArtistTracks(artist: MediaItem) =
        CoroutineRunner.run {
            deleteTracks(repository.getArtistTracks(artist.mediaId))
        }

    private suspend fun enqueueAlbumTracks(album: MediaItem) =
        CoroutineRunner.run {
            val tracks = repository.getAlbumTracks(album.mediaId)
            enqueueTracks(tracks)
        }

    private suspend fun enqueueArtistTracks(artist: MediaItem) =
        CoroutineRunner.run {
            val tracks = repository.getArtistTracks(artist.mediaId)
            enqueueTracks(tracks)
        }

    /**
     * Deletes are not tracked in activeJob, so two delete requests can run at the same time.
     */
    fun deleteAlbum(album: MediaItem, callback: (ResultState<*>) -> Unit) {
        viewModelScope.launch {
            val state = deleteAlbumTracks(album)
            callback(state)
        }
    }

    fun deleteArtist(artist: MediaItem, callback: (ResultState<*>) -> Unit) {
        viewModelScope.launch {
            val state = deleteArtistTracks(artist)
            callback(state)
        }
    }

    fun enqueueAlbum(album: MediaItem, callback: (ResultState<*>) -> Unit) {
        // Cancelling the earlier enqueue job means its callback may never be called.
        activeJob?.cancel()
        activeJob = viewModelScope.launch {
            val state = enqueueAlbumTracks(album)
            callback(state)
        }
    }

    fun enqueueArtist(artist: MediaItem, callback: (ResultState<*>) -> Unit) {
        activeJob?.cancel()
        activeJob = viewModelScope.launch {
            val state = enqueueArtistTracks(artist)
            callback(state)
        }
    }
}
