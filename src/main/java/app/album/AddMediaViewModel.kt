/*
 * Gives a screen the list of playlists and adds a chosen set of tracks, albums or artists either
 * to a playlist or to the playback queue. The playlist list comes from the repository's observed
 * flow, filtered on Android 11 and later to playlists owned by this app, wrapped in a load state
 * and shared with its last value replayed. Both actions first expand the constructor's media items
 * by mode into concrete tracks, run the work through CoroutineRunner and pass the ResultState to a
 * callback launched in viewModelScope.
 */
package app.album

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import app.main.AppProvider
import app.mediastore.MediaStoreItemsKt.getItemId
import app.mediastore.MediaStoreItemsKt.getOwnerPackageName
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
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn

class AddMediaViewModel(
    application: Application,
    private val mode: AddMode,
    private val mediaItems: List<MediaItem>
) : AndroidViewModel(application) {

    private val repository = AppProvider.provideMediaStoreRepository(application)

    /**
     * Sharing starts at construction with SharingStarted.Eagerly, so the query runs before any
     * collector appears, and replay = 1 hands each later collector the latest state at once.
     */
    private val playlists: SharedFlow<LoadState<List<MediaItem>>> = repository.observePlaylists()
      .map { items ->
          // Android 11 以降: このアプリが所有する PlayList だけを残す
          val filtered = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              items.filter {
                  getOwnerPackageName(it.mediaMetadata) == "jp.welmerex.ValvoTia"
              }
          } else {
              items
          }
          filtered
      }
      .flowOn(Dispatchers.Default)
      .toLoadState()
      .shareIn(viewModelScope, SharingStarted.Eagerly, replay = 1)

      /**
       * Used only by refresh, which cancels the previous queueing job before launching a new one.
       */
      private var collectJob: Job? = null

    private suspend fun resolveMediaItems(): List<MediaItem> {
        // モードに応じて対象となる MediaItem を特定する。
        return when (mode) {
            AddMode.AddTracks -> mediaItems
            // Each album ID is replaced by its tracks and the lists are joined in input order, so
            // an empty input gives an empty list and repeated tracks are kept.
            AddMode.AddAlbums -> mediaItems.flatMap { repository.getAlbumTracks(it.mediaId) }
            AddMode.AddArtists -> mediaItems.flatMap { repository.getArtistTracks(it.mediaId) }
        }
    }

    private suspend fun insertMediaItems(playlist: MediaItem): ResultState<*> {
        return CoroutineRunner.run {
            val items = resolveMediaItems()
            repository.addTracksToPlaylist(playlist, items)
        }
    }

    private suspend fun queueAllTracks(): ResultState<*> {
        return CoroutineRunner.run {
            val items = resolveMediaItems()
            withContext(Dispatchers.Default) {
                val ids = items.map { getItemId(it) }.toLongArray()
                // Items are mapped to numeric IDs off the main thread and sent in one enqueue
                // call, and the block returns the number of IDs sent.
                MediaServiceBinder.getPlaybackControl().enqueue(ids, 3)
                ids.size
            }
        }
    }

    /**
     * Adds the resolved tracks to the given playlist, and the callback runs in viewModelScope once
     * the insertion finishes.
     */
    fun loadPlaylistTracks(playlist: MediaItem, callback: (ResultState<*>) -> Unit) {
        viewModelScope.launch {
            val state = insertMediaItems(playlist)
            callback(state)
        }
    }

    fun refresh(callback: (ResultState<*>) -> Unit) {
        collectJob?.cancel()
        collectJob = viewModelScope.launch {
            val state = queueAllTracks()
            callback(state)
        }
    }

    val playlistsState: Flow<LoadState<List<MediaItem>>> = playlists
}
