package app.album

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import app.main.AppProvider
import app.mediastore.MediaStoreItemsKt.getItemId
import app.recovery.CoroutineRunner
import app.recovery.LoadState
import app.recovery.ResultState
import app.recovery.toLoadState
import com.valvotia.android.apps.music.media.MediaServiceBinder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Playlist view model that observes the playlists as a shared flow and runs
 * delete and play requests. A new queue request cancels the
 * previous one.
 */
class PlaylistsViewModel(application: Application) : AndroidViewModel(application) {

    private val playlistRepository = AppProvider.provideMediaStoreRepository(application)
    private val playbackQueue = MediaServiceBinder.getPlaybackControl()

    private var job: Job? = null

    /**
     * Replay of 1 lets a collector that subscribes later still get the latest playlist result.
     */
    private val stateFlow = playlistRepository.observePlaylists()
        .toLoadState()
        .shareIn(viewModelScope, SharingStarted.Lazily, 1)

    val state: Flow<LoadState<List<MediaItem>>> = stateFlow

    /**
     * Delete a playlist from the MediaStore and report the result.
     */
    fun deletePlaylist(
        playlist: MediaItem,
        callback: (ResultState<Unit>) -> Unit,
    ) {
        // Deletes are not stored in job, so a later play request never cancels them.
        viewModelScope.launch {
            callback(deletePlaylistFromStore(playlist))
        }
    }

    /**
     * Push a playlist's current tracks to the playback queue.
     * Cancels any previously running push operation before starting.
     */
    fun playPlaylist(
        playlist: MediaItem,
        callback: (ResultState<Boolean>) -> Unit,
    ) {
        // playPlaylist and playRecentlyAdded share this one job, so either request cancels a pending push
        // from the other, not just from itself.
        job?.cancel()
        job = viewModelScope.launch {
            callback(enqueuePlaylist(playlist))
        }
    }

    /**
     * Load the recently added tracks into the playback queue.
     * Cancels any previously running push operation before starting.
     */
    fun playRecentlyAdded(callback: (ResultState<Unit>) -> Unit) {
        job?.cancel()
        job = viewModelScope.launch {
            callback(enqueueRecentlyAdded())
        }
    }

    // ── Internal operations ──

    private suspend fun deletePlaylistFromStore(playlist: MediaItem): ResultState<Unit> {
        return CoroutineRunner.run {
            val deleted = playlistRepository.deletePlaylist(playlist)
            // Zero rows removed means nothing was deleted; throwing lets the runner report a
            // failure result.
            if (deleted <= 0) {
                throw RuntimeException("Failed to delete playlist from MediaStore")
            }
        }
    }

    /**
     * Pushes a playlist's tracks to the playback queue; the result tells
     * whether any track was queued.
     */
    private suspend fun enqueuePlaylist(playlist: MediaItem): ResultState<Boolean> =
        CoroutineRunner.run {
            val items = playlistRepository.getPlaylistMembers(playlist.mediaId)
            withContext(Dispatchers.Default) {
                val ids = items.map { getItemId(it) }.toLongArray()
                // An empty playlist leaves the current queue untouched rather than clearing it.
                if (ids.isNotEmpty()) {
                    playbackQueue.open(ids, 0)
                    playbackQueue.play()
                }
                // False tells the caller that nothing was queued.
                ids.isNotEmpty()
            }
        }

    /**
     * Loads the recently added tracks as the playback queue.
     */
    private suspend fun enqueueRecentlyAdded(): ResultState<Unit> =
        CoroutineRunner.run {
            val items = playlistRepository.getRecentlyAdded()
            withContext(Dispatchers.Default) {
                val ids = items.map { getItemId(it) }.toLongArray()
                // As in enqueuePlaylist, no recent tracks leaves the queue unchanged, but no
                // queued flag is returned here.
                if (ids.isNotEmpty()) {
                    playbackQueue.open(ids, 0)
                    playbackQueue.play()
                }
            }
        }
}
