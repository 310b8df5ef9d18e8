/*
 * Checks and applies a new name for a single playlist through the media store repository. Each
 * public call cancels its own earlier job before launching a new one in viewModelScope. Each job
 * wraps its result in ResultState with CoroutineRunner.run and then hands it to the caller's
 * callback.
 */
package app.album

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import app.main.AppProvider
import app.mediastore.MediaStoreRepository
import app.recovery.CoroutineRunner
import app.recovery.ResultState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlaylistNameViewModel(
    application: Application,
    private val playlist: MediaItem
) : AndroidViewModel(application) {
    private val repository: MediaStoreRepository = AppProvider.provideMediaStoreRepository(application)
    private var checkJob: Job? = null
    private var renameJob: Job? = null

    fun checkName(name: String, callback: (ResultState<DuplicateStatus>) -> Unit) {
        // An unfinished earlier check is cancelled first, so once cancellation takes effect an
        // older name's result cannot arrive after a newer one.
        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            val state = validateName(name)
            callback(state)
        }
    }

    fun renamePlaylist(name: String, callback: (ResultState<Int>) -> Unit) {
        renameJob?.cancel()
        renameJob = viewModelScope.launch {
            val state = updateName(name)
            callback(state)
        }
    }

    /**
     * Trimmed input decides the status: "  " gives Empty, and " Rock " is looked up as "Rock". A
     * match counts as Good only if it equals this playlist's own title; otherwise it is
     * Duplicated.
     */
    private suspend fun validateName(name: String): ResultState<DuplicateStatus> = CoroutineRunner.run {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            DuplicateStatus.Empty
        } else {
            val existing = repository.findPlaylistByName(trimmed)
            if (existing != null) {
                if (trimmed == playlist.mediaMetadata.title) {
                    DuplicateStatus.Good
                } else {
                    DuplicateStatus.Duplicated
                }
            } else {
                DuplicateStatus.Good
            }
        }
    }

    private suspend fun updateName(name: String): ResultState<Int> = CoroutineRunner.run {
        // Trimming matches the check in validateName, so the name that was checked is the one
        // stored.
        val trimmed = name.trim()
        repository.renamePlaylist(playlist, trimmed)
    }

}
