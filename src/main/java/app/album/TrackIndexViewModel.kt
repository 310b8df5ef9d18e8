/*
 * Turns the repository's track list into an alphabetic index that the screen collects as a load
 * state, and runs play, delete and ringtone actions on that data. Each track list the repository
 * emits is rebuilt into an AlphabeticIndex on the Default dispatcher, wrapped as a LoadState and
 * shared with a replay of one, so late collectors get the latest index. The whole-list play reads
 * that replayed value back instead of querying again, so it works only once the index has been
 * collected and loaded. Each action runs in viewModelScope and reports its ResultState through the
 * caller's callback.
 */
package app.album

import android.app.Application
import android.icu.text.AlphabeticIndex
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.shareIn
import app.media.AlphabeticIndexBuilder
import app.media.setRingtoneFromTrack

class TrackIndexViewModel(application: Application) : AndroidViewModel(application) {
    
    private val repository = AppProvider.provideMediaStoreRepository(application)
    private val player = MediaServiceBinder.getPlaybackControl()
    
    /**
     * Sharing starts lazily, at the first collector of indexFlow, and then stays active for the
     * life of viewModelScope; before that first collection the replay cache holds nothing.
     */
    private val indexState = TrackIndexFlow(repository.observeTracks())
        .flowOn(Dispatchers.Default)
        .toLoadState()
        .shareIn(viewModelScope, SharingStarted.Lazily, 1)
    
    val indexFlow: Flow<LoadState<AlphabeticIndex<MediaItem>>> = indexState
    
    /**
     * Holds the latest play request so that a newer one can cancel it; ringtone requests use their
     * own job, so they never cancel playback and playback never cancels them.
     */
    private var playJob: Job? = null
    private var ringtoneJob: Job? = null
    
    // ========================================================================
    // Data Loading
    // ========================================================================
    
    private suspend fun buildIndex(): AlphabeticIndex<MediaItem> {
        // Reads the last replayed load state rather than collecting the flow; any state other than
        // Success, such as loading or an error, yields null and becomes the IllegalStateException
        // below.
        return withContext(Dispatchers.Default) {
            val state = indexState.replayCache.last()
            (state as? LoadState.Success<AlphabeticIndex<MediaItem>>)?.data
        } ?: throw IllegalStateException("No tracks have been loaded")
    }
    
    // ========================================================================
    // User Actions
    // ========================================================================
    
    /**
     * Removes a track from the library
     */
    fun deleteTrack(track: MediaItem, callback: (ResultState<Unit>) -> Unit) {
        // Deletions keep no job handle, so each call runs to completion and concurrent deletes do
        // not cancel each other.
        viewModelScope.launch {
            callback(removeFromLibrary(track))
        }
    }
    
    /**
     * Enqueues a specific track
     */
    fun playTrack(track: MediaItem, callback: (ResultState<Unit>) -> Unit) {
        // Single-track and whole-list enqueues share playJob, so a new request of either kind
        // cancels one still running.
        playJob?.cancel()
        playJob = viewModelScope.launch {
            callback(enqueueTrack(track))
        }
    }
    
    /**
     * Enqueues all indexed tracks and plays from [position]
     */
    fun playFrom(position: Int, callback: (ResultState<Unit>) -> Unit) {
        playJob?.cancel()
        playJob = viewModelScope.launch {
            callback(enqueueAllFrom(position))
        }
    }
    
    /**
     * Runs [setRingtoneFromTrack] for a track
     */
    fun setAsRingtone(track: MediaItem, callback: (ResultState<Unit>) -> Unit) {
        ringtoneJob?.cancel()
        ringtoneJob = viewModelScope.launch {
            callback(setRingtone(track))
        }
    }
    
    // ========================================================================
    // Internal Suspending Functions
    // ========================================================================
    
    private suspend fun removeFromLibrary(
        track: MediaItem
    ): ResultState<Unit> = CoroutineRunner.run {
        // The track is taken out of the playback queue before the MediaStore delete, so the queue
        // is cleared of it even if the delete then reports no rows.
        withContext(Dispatchers.Default) {
            val musicService = MediaServiceBinder.getPlaybackControl()
            musicService.removeFromQueue(getItemId(track))
        }
        
        val deletedCount = repository.deleteTracks(listOf(track))
        
        // A count of zero means nothing was removed; throwing here is the only failure signal this
        // block produces.
        if (deletedCount <= 0) {
            throw RuntimeException("Failed to delete a track from MediaStore")
        }
    }
    
    private suspend fun enqueueTrack(
        track: MediaItem
    ): ResultState<Unit> = CoroutineRunner.run {
        withContext(Dispatchers.Default) {
            val trackIds = longArrayOf(getItemId(track))
            // Index 0 is the only valid start position in a one-element array, so playback starts
            // at this track.
            player.open(trackIds, 0)
            player.play()
        }
    }
    
    private suspend fun enqueueAllFrom(
        position: Int
    ): ResultState<Unit> = CoroutineRunner.run {
        val index = buildIndex()
        
        withContext(Dispatchers.Default) {
            // Every bucket is flattened in index order, so buckets A:[x, y] and B:[z] open the
            // ids of x, y and z.
            val trackIds = index.flatMap { bucket ->
                bucket.map { getItemId(it.data) }
            }.toLongArray()
            
            // The position counts across the flattened list, not within a bucket: with A:[x, y]
            // and B:[z], position 2 starts playback at z.
            player.open(trackIds, position)
            player.play()
        }
    }
    
    private suspend fun setRingtone(
        track: MediaItem
    ): ResultState<Unit> = CoroutineRunner.run {
        setRingtoneFromTrack(getApplication<Application>().contentResolver, track)
    }
    
    // ========================================================================
    // Alphabetic Index Builder
    // ========================================================================
    
    class TrackIndexFlow(
        private val source: Flow<List<MediaItem>>
    ) : Flow<AlphabeticIndex<MediaItem>> {
        /**
         * Each collection subscribes to source again, and every track list it emits produces a
         * freshly built index.
         */
        override suspend fun collect(collector: FlowCollector<AlphabeticIndex<MediaItem>>) {
            source.collect { tracks ->
                collector.emit(
                    AlphabeticIndexBuilder.build(
                        items = tracks,
                        titleExtractor = TrackTitleSelector::getTitle
                    )
                )
            }
        }
    }
    
    object TrackTitleSelector {
        /**
         * Returns null when the item's metadata has no title, and the builder receives that null
         * as it is.
         */
        fun getTitle(mediaItem: MediaItem): CharSequence? =
            mediaItem.mediaMetadata.title
    }
}
