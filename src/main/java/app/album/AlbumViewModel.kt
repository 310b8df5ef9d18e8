/*
 * Exposes an album's tracks as a shared load-state flow and runs track actions (delete, enqueue
 * all from a position, enqueue one, set as ringtone) in the view model's scope. Each action wraps
 * its work in CoroutineRunner.run and passes the returned ResultState to a caller-supplied
 * callback. Enqueuing the whole album reads the latest replayed track list, so it only succeeds
 * after the flow has emitted a Success.
 */
package app.album

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import app.main.AppProvider
import app.mediastore.MediaStoreItemsKt.getItemId
import app.media.setRingtoneFromTrack
import app.recovery.CoroutineRunner
import app.recovery.LoadState
import app.recovery.ResultState
import app.recovery.toLoadState
import com.valvotia.android.apps.music.media.MediaServiceBinder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn

class AlbumViewModel(application: Application, album: MediaItem) : AndroidViewModel(application) {
    private val repository = AppProvider.provideMediaStoreRepository(application)
    private val player = MediaServiceBinder.getPlaybackControl()

    private var enqueueJob: Job? = null
    private var ringtoneJob: Job? = null

    /**
     * Eager sharing with a replay of one starts observing when the view model is created and keeps
     * the newest state for loadTracks to read.
     */
    private val tracksStateFlow = repository.observeAlbumTracks(album.mediaId)
        .toLoadState()
        .shareIn(viewModelScope, SharingStarted.Eagerly, replay = 1)
    val tracks: Flow<LoadState<List<MediaItem>>> = tracksStateFlow

    fun removeTrack(track: MediaItem, callback: (ResultState<*>) -> Unit) {
        viewModelScope.launch {
            callback(deleteTrack(track))
        }
    }

    fun enqueueAllAt(index: Int, callback: (ResultState<*>) -> Unit) {
        // Both enqueue methods share this job, so a new request cancels a pending one, whose
        // callback may then never run.
        enqueueJob?.cancel()
        enqueueJob = viewModelScope.launch {
            callback(enqueueAllTracksAt(index))
        }
    }

    fun enqueueTrack(track: MediaItem, callback: (ResultState<*>) -> Unit) {
        enqueueJob?.cancel()
        enqueueJob = viewModelScope.launch {
            callback(enqueueTrackInternal(track))
        }
    }

    fun setAsRingtone(track: MediaItem, callback: (ResultState<*>) -> Unit) {
        ringtoneJob?.cancel()
        ringtoneJob = viewModelScope.launch {
            callback(setRingtoneInternal(track))
        }
    }

    private suspend fun loadTracks(): List<MediaItem> = withContext(Dispatchers.Default) {
        // If nothing has been emitted yet, first() throws NoSuchElementException; any state other
        // than Success yields null and becomes the IllegalStateException below.
        tracksStateFlow.replayCache.first().let { state ->
            return@withContext if (state is LoadState.Success) state.data else null
        }
    } ?: throw IllegalStateException("No tracks have been loaded")

    private suspend fun enqueueAllTracksAt(index: Int) = CoroutineRunner.run {
        val tracks = loadTracks()
        withContext(Dispatchers.Default) {
            val trackIds = tracks.map { track -> getItemId(track) }.toLongArray()
            // The index is a position in this album's list: with three tracks, index 2 starts
            // playback at the third.
            player.open(trackIds, index)
            player.play()
        }
    }

    private suspend fun enqueueTrackInternal(track: MediaItem) = CoroutineRunner.run {
        withContext(Dispatchers.Default) {
            player.open(longArrayOf(getItemId(track)), 0)
            player.play()
        }
    }

    private suspend fun setRingtoneInternal(track: MediaItem) = CoroutineRunner.run {
        setRingtoneFromTrack(getApplication<Application>().contentResolver, track)
    }

    private suspend fun deleteTrack(track: MediaItem) = CoroutineRunner.run {
        withContext(Dispatchers.Default) {
            // The track leaves the play queue before the store delete; if this call throws, the
            // delete is skipped.
            player.removeFromQueue(getItemId(track))
        }
        val deletedTrackCount = repository.deleteTracks(listOf(track))
        // A count of zero or less is treated as a failed delete.
        if (deletedTrackCount <= 0) throw RuntimeException("Failed to delete a track from MediaStore")
    }
}
