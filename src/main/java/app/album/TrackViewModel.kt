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
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn

/**
 * Exposes the recently added tracks as a load state and runs play, enqueue, ringtone and delete
 * requests in viewModelScope, passing each outcome to the caller's callback.
 */
class TrackViewModel(application: Application) : AndroidViewModel(application) {

    private val trackRepository = AppProvider.provideMediaStoreRepository(application)
    private val mediaPlayer = MediaServiceBinder.getPlaybackControl()
    private var playJob: Job? = null
    private var ringtoneJob: Job? = null

    /**
     * Shared eagerly with a replay of one, so the latest state is kept even while nobody collects
     * it; loadTracks reads that cached value instead of querying the repository again.
     */
    private val tracksState: SharedFlow<LoadState<List<MediaItem>>> =
        trackRepository.observeRecentlyAdded()
            .toLoadState()
            .shareIn(viewModelScope, SharingStarted.Eagerly, 1)

    val tracksFlow: Flow<LoadState<List<MediaItem>>> = tracksState

    fun playFrom(index: Int, callback: (ResultState<*>) -> Unit) {
        // playFrom and enqueueTrack share playJob, so a new request of either kind cancels the
        // pending one, whose callback is then never called.
        playJob?.cancel()
        playJob = viewModelScope.launch { callback(enqueueFrom(index)) }
    }

    fun enqueueTrack(track: MediaItem, callback: (ResultState<*>) -> Unit) {
        playJob?.cancel()
        playJob = viewModelScope.launch { callback(enqueueSingle(track)) }
    }

    fun setAsRingtone(track: MediaItem, callback: (ResultState<*>) -> Unit) {
        // ringtoneJob is separate from playJob, so a ringtone request never cancels a playback
        // request; only a newer ringtone request cancels the pending one.
        ringtoneJob?.cancel()
        ringtoneJob = viewModelScope.launch { callback(setRingtone(track)) }
    }

    fun deleteTrack(track: MediaItem, callback: (ResultState<*>) -> Unit) {
        // Deletions are not kept in a job, so several can run at once and none cancels another.
        viewModelScope.launch { callback(deleteTrack(track)) }
    }

    private suspend fun loadTracks(): List<MediaItem> {
        return withContext(Dispatchers.Default) {
            // Before the first emission, or while the latest state is not Success, this yields
            // null and the elvis below throws.
            val current = tracksState.replayCache.firstOrNull()
            (current as? LoadState.Success)?.data
        } ?: throw IllegalStateException("No tracks have been loaded")
    }

    private suspend fun enqueueFrom(index: Int): ResultState<*> = CoroutineRunner.run {
        val tracks = loadTracks()
        withContext(Dispatchers.Default) {
            // index is passed unchanged to open, so it is a position in this cached list; with
            // three tracks, index 2 starts playback at the third.
            val trackIds = tracks.map { getItemId(it) }.toLongArray()
            // An empty list skips open and play, and the block finishes without throwing.
            if (trackIds.isNotEmpty()) {
                mediaPlayer.open(trackIds, index)
                mediaPlayer.play()
            }
        }
    }

    private suspend fun enqueueSingle(track: MediaItem): ResultState<*> = CoroutineRunner.run {
        withContext(Dispatchers.Default) {
            val trackIds = longArrayOf(getItemId(track))
            // The queue is opened with only this track, starting at position 0.
            mediaPlayer.open(trackIds, 0)
            mediaPlayer.play()
        }
    }

    private suspend fun setRingtone(track: MediaItem): ResultState<*> = CoroutineRunner.run {
        val resolver = getApplication<Application>().contentResolver
        setRingtoneFromTrack(resolver, track)
    }

    private suspend fun deleteTrack(track: MediaItem): ResultState<*> = CoroutineRunner.run {
        withContext(Dispatchers.Default) {
            // The track leaves the playback queue before the MediaStore delete, so it is gone from
            // the queue even when the delete then fails.
            mediaPlayer.removeFromQueue(getItemId(track))
        }
        val deletedCount = trackRepository.deleteTracks(listOf(track))
        // A count of zero or less counts as failure and is raised as an exception inside the run
        // block.
        if (deletedCount <= 0) {
            throw RuntimeException("Failed to delete a track from MediaStore")
        }
    }
}
