/*
 * Backs a screen for one playlist's tracks by sharing the repository's playlist-member stream as
 * load states and running user actions on viewModelScope. Each public action launches a coroutine
 * that calls a private suspend helper wrapped in CoroutineRunner.run, then passes the resulting
 * ResultState to the caller's callback. Both playback actions share pendingLoadJob, and ringtone
 * requests share pendingRingtoneJob, so a newer request cancels an older pending one; remove, move
 * and delete are never cancelled. Playing the whole playlist reads tracks from the shared flow's
 * replay cache, so it only works once a load has succeeded.
 */
package app.album

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import app.main.AppProvider
import app.mediastore.MediaStoreRepository
import app.mediastore.MediaStoreItemsKt.getItemId
import app.recovery.CoroutineRunner
import app.recovery.toLoadState
import app.recovery.LoadState
import app.recovery.ResultState
import app.media.setRingtoneFromTrack
import com.valvotia.android.apps.music.media.MediaServiceBinder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import player.PlaybackStatus

class PlaylistTrackViewModel(
    application: Application,
    playlist: MediaItem,
) : AndroidViewModel(application) {

    /**
     * Removing and moving items work on this playlist.
     */
    private val playlist = playlist
    private val trackRepository: MediaStoreRepository =
        AppProvider.provideMediaStoreRepository(application)
    private val playbackController: PlaybackStatus = MediaServiceBinder.getPlaybackControl()
    private var pendingLoadJob: Job? = null
    private var pendingRingtoneJob: Job? = null

    /**
     * Eagerly starts collecting when the view model is built, and a replay of 1 keeps the latest
     * state, which loadTracks reads through replayCache; with no replay the cache would stay empty
     * and playFrom could never find tracks.
     */
    private val tracksState: SharedFlow<LoadState<List<MediaItem>>> =
        trackRepository.observePlaylistMembers(playlist.mediaId).toLoadState()
            .shareIn(viewModelScope, SharingStarted.Eagerly, 1)

    val tracks: Flow<LoadState<List<MediaItem>>> = tracksState

    // Takes the tracks from the last cached state; fails if they have not been loaded yet.
    private suspend fun loadTracks(): List<MediaItem> =
        withContext(Dispatchers.Default) {
            (tracksState.replayCache.firstOrNull() as? LoadState.Success)?.data
        } ?: run {
            // Because the cache holds only the latest state, this also fails when an earlier
            // success has since been replaced by a loading or error state.
            throw IllegalArgumentException("No tracks have been loaded")
        }

    fun playTrack(track: MediaItem, callback: (ResultState<Unit>) -> Unit) {
        // This shares pendingLoadJob with playFrom, so starting either one cancels whichever
        // enqueue is still pending.
        pendingLoadJob?.cancel()
        pendingLoadJob = viewModelScope.launch {
            callback(playTrackSuspend(track))
        }
    }

    /**
     * Removes the playlist entry at index.
     */
    fun removeTrackAt(index: Int, callback: (ResultState<Unit>) -> Unit) {
        // Not kept in a job field, so repeated calls are not cancelled and each runs on its own.
        viewModelScope.launch {
            callback(removeTrackAtSuspend(index))
        }
    }

    /**
     * Sets the track as the ringtone. A newer request cancels a pending one.
     */
    fun setAsRingtone(track: MediaItem, callback: (ResultState<Unit>) -> Unit) {
        pendingRingtoneJob?.cancel()
        pendingRingtoneJob = viewModelScope.launch {
            callback(setRingtone(track))
        }
    }

    fun deleteTrack(track: MediaItem, callback: (ResultState<Unit>) -> Unit) {
        viewModelScope.launch {
            callback(deleteTrackSuspend(track))
        }
    }

    fun updateTrackPosition(fromIndex: Int, toIndex: Int, callback: (ResultState<Unit>) -> Unit) {
        viewModelScope.launch {
            callback(updateTrackPositionSuspend(fromIndex, toIndex))
        }
    }

    fun playFrom(index: Int, callback: (ResultState<Unit>) -> Unit) {
        pendingLoadJob?.cancel()
        pendingLoadJob = viewModelScope.launch {
            callback(enqueueTracks(index))
        }
    }

    private suspend fun removeTrackAtSuspend(index: Int): ResultState<Unit> {
        return CoroutineRunner.run {
            trackRepository.removePlaylistItem(playlist, index)
        }
    }

    private suspend fun setRingtone(track: MediaItem): ResultState<Unit> {
        return CoroutineRunner.run {
            // The application's resolver is used, so the call does not depend on any activity.
            val contentResolver = getApplication<Application>().contentResolver
            setRingtoneFromTrack(contentResolver, track)
        }
    }

    private suspend fun deleteTrackSuspend(track: MediaItem): ResultState<Unit> {
        return CoroutineRunner.run {
            withContext(Dispatchers.Default) {
                // The track leaves the playback queue, off the main thread, before its MediaStore
                // row is deleted.
                playbackController.removeFromQueue(getItemId(track))
            }
            val deletedRows = trackRepository.deleteTracks(listOf(track))
            // A count of zero or less means nothing was deleted, so the block throws and the
            // callback gets a failed result, though the queue removal above has already happened.
            if (deletedRows <= 0) throw RuntimeException("Failed to delete a track from MediaStore")
        }
    }

    private suspend fun updateTrackPositionSuspend(
        fromIndex: Int,
        toIndex: Int,
    ): ResultState<Unit> {
        return CoroutineRunner.run {
            // Indices go to the repository unchanged; nothing here checks them against the
            // playlist size.
            trackRepository.movePlaylistItem(playlist,fromIndex, toIndex)
        }
    }

    private suspend fun enqueueTracks(startIndex: Int): ResultState<Unit> {
        return CoroutineRunner.run {
            val tracks = loadTracks()
            withContext(Dispatchers.Default) {
                // For tracks A, B, C and startIndex 1, all three ids are opened and playback
                // starts at B; startIndex is not range-checked here.
                val ids = tracks.map { getItemId(it) }.toLongArray()
                // An empty playlist opens and plays nothing.
                if (ids.isNotEmpty()) {
                    playbackController.open(ids, startIndex)
                    playbackController.play()
                }
            }
        }
    }

    private suspend fun playTrackSuspend(track: MediaItem): ResultState<Unit> {
        return CoroutineRunner.run {
            withContext(Dispatchers.Default) {
                // Opens a one-item list containing only this track, so the start index is always
                // 0.
                playbackController.open(longArrayOf(getItemId(track)), 0)
                playbackController.play()
            }
        }
    }
}
