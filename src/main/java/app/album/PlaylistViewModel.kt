/*
 * Backs a create-playlist dialog. It checks a typed name against existing playlists, proposes an
 * unused default name, and creates the playlist filled with tracks. Each public method cancels the
 * previous job of its own kind, launches a new one in viewModelScope, and hands the callback a
 * ResultState built by CoroutineRunner.run. The mode decides how the given media items become
 * tracks: they are used directly, or each one is expanded through an album or artist lookup.
 */
package app.album

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import app.main.AppProvider
import app.mediastore.MediaStoreRepository
import app.media.MediaItemsUtil
import app.recovery.CoroutineRunner
import app.recovery.ResultState
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaylistViewModel(
    application: Application,
    private val mode: ContentFilter,
    private val mediaItems: List<MediaItem>
) : AndroidViewModel(application)
{
    /**
     * Each public method has its own job slot, so a name check, a suggestion and a creation can
     * run at the same time without cancelling one another.
     */
    private var nameJob: Job? = null
    private var suggestJob: Job? = null
    private var createJob: Job? = null
    private val repository: MediaStoreRepository =
        AppProvider.provideMediaStoreRepository(application)

    fun validateName(name: String, onResult: (ResultState<DuplicateStatus>) -> Unit)
    {
        // An earlier check that is still running is dropped, so it cannot report after the newer
        // name's result.
        nameJob?.cancel()
        nameJob = viewModelScope.launch {
            val result = checkName(name)
            onResult(result)
        }
    }

    fun suggestNewName(onResult: (ResultState<String>) -> Unit)
    {
        suggestJob?.cancel()
        suggestJob = viewModelScope.launch {
            val result = findUnusedName()
            onResult(result)
        }
    }

    fun createPlaylist(name: String, onResult: (ResultState<Int>) -> Unit)
    {
        createJob?.cancel()
        createJob = viewModelScope.launch {
            val result = createPlaylistWithTracks(name)
            onResult(result)
        }
    }

    /**
     * The name the new playlist starts with: the first of "Playlist 1", "Playlist 2", ... that no
     * playlist has yet.
     */
    private suspend fun findUnusedName(): ResultState<String>
    {
        return CoroutineRunner.run {
            val allPlaylists = withContext(Dispatchers.IO) {
                MediaItemsUtil.loadPlaylists(getApplication<Application>())
            }
            // A playlist with no title adds null to the set, and null never equals a generated
            // name.
            val names = allPlaylists.map { it.mediaMetadata.title?.toString() }.toSet()
            val application = getApplication<Application>()
            // Counts up from 1 and returns the first formatted name not in the set. For example,
            // if the names for 1 and 3 exist, 2 is returned. The sequence ends because the set is
            // finite.
            generateSequence(1) { it + 1 }
                .map { application.getString(R.string.new_playlist_name_template, it) }
                .first { it !in names }
        }
    }

    private suspend fun checkName(name: String): ResultState<DuplicateStatus>
    {
        return CoroutineRunner.run {
            // The same trim is used when creating, so the name that is checked is the name that is
            // stored. A blank or whitespace-only name returns Empty without querying the
            // repository.
            val trimmed = name.trim()
            if (trimmed.isEmpty()) return@run DuplicateStatus.Empty
            val existing = repository.findPlaylistByName(trimmed)
            if (existing == null) DuplicateStatus.Good else DuplicateStatus.Duplicated
        }
    }

    private suspend fun createPlaylistWithTracks(name: String): ResultState<Int>
    {
        return CoroutineRunner.run {
            val playlist = repository.createPlaylist(name.trim())
            // A null playlist gives 0 and skips resolving tracks. Otherwise the result is whatever
            // addTracksToPlaylist returns.
            playlist?.let {
                repository.addTracksToPlaylist(it, resolveMediaItems())
            } ?: return@run 0;
        }
    }

    private suspend fun resolveMediaItems(): List<MediaItem>
    {
        return when (mode) {
            ContentFilter.WithTracks -> mediaItems
            // Each item's mediaId is looked up as an album, and the tracks are appended in list
            // order. Tracks that appear under several items are kept as repeats.
            ContentFilter.WithAlbums -> buildList {
                for (album in mediaItems) {
                    val tracks = repository.getAlbumTracks(album.mediaId)
                    addAll(tracks)
                }
            }
            ContentFilter.WithArtists -> buildList {
                for (artist in mediaItems) {
                    val tracks = repository.getArtistTracks(artist.mediaId)
                    addAll(tracks)
                }
            }
            // Creates an empty playlist.
            ContentFilter.Empty -> emptyList()
        }
    }
}
