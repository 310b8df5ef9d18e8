/*
 * Turns a stream of typed search queries into shared, load-state-wrapped lists of result adapters,
 * and runs delete, play and ringtone actions on chosen results. A query enters through
 * setSearchQuery, is trimmed and deduplicated, then goes to the repository search that matches the
 * fixed searchMode; a newer query cancels the work for an older one. Each action method launches
 * in viewModelScope, wraps repository or playback work in CoroutineRunner.run and hands the
 * resulting ResultState to the caller's callback. The play methods share albumJob, so a new play
 * request cancels the unfinished previous one; setRingtone does the same with trackJob.
 */
package app.album

import android.app.Application
import android.provider.MediaStore
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import app.adapter.ConcatAdapter
import app.adapter.ItemSource
import app.adapter.SectionAdapter
import app.main.AppProvider
import app.mediastore.MediaStoreRepository
import app.mediastore.MediaStoreItemsKt.getItemId
import app.mediastore.MediaStoreItemsKt.isAlbum
import app.mediastore.MediaStoreItemsKt.isArtist
import app.mediastore.MediaStoreItemsKt.isPlaylist
import app.mediastore.MediaStoreItemsKt.isTrack
import app.recovery.ResultState
import app.recovery.CoroutineRunner
import app.recovery.toLoadState
import uris.withAppendedId
import com.valvotia.android.apps.music.media.MediaServiceBinder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import player.PlaybackStatus

/**
 * searchMode is fixed per instance, so one view model serves exactly one kind of search; another
 * mode needs another instance.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SearchViewModel(
    application: Application,
    private val searchMode: SearchType,
) : AndroidViewModel(application) {
    private val musicRepository: MediaStoreRepository = AppProvider.provideMediaStoreRepository(application)
    private val playbackController: PlaybackStatus = MediaServiceBinder.getPlaybackControl()

    /**
     * With no replay and a one-slot buffer that drops the oldest value, emit never waits: if the
     * collector is still busy, a pending query is overwritten by the newer one, so only the latest
     * text is searched.
     */
    private val searchQueryFlow = MutableSharedFlow<String>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Shared by all play methods, so starting any playback request cancels the previous one if it
     * has not finished; delete methods are not tracked and cannot be cancelled this way.
     */
    private var albumJob: Job? = null
    /**
     * Only setRingtone uses this job, so ringtone requests cancel each other but not playback
     * ones.
     */
    private var trackJob: Job? = null

    /**
     * Trimming comes before distinctUntilChanged, so "rock" followed by "rock " starts no new
     * search; transformLatest cancels the previous repository flow as soon as a different query
     * arrives. Eager sharing starts collecting when the view model is built, and replay 1 hands
     * the last state to each new subscriber, such as a recreated screen.
     */
    val searchResults = TrimmedQueryFlow(searchQueryFlow).distinctUntilChanged()
        .transformLatest { query ->
            val flow: Flow<List<ItemSource>> = if (query.isBlank()) {
                // Blank text, including a null query turned into "" or a query of only spaces,
                // yields an empty list without touching the repository.
                flowOf(emptyList())
            } else {
                when (searchMode) {
                    SearchType.SearchAll -> searchAll(query)
                    SearchType.SearchTracks -> searchTracks(query)
                    SearchType.SearchAlbums -> searchAlbums(query)
                    SearchType.SearchArtists -> searchArtists(query)
                    SearchType.SearchPlaylists -> searchPlaylists(query)
                }
            }
            // emitAll keeps forwarding updates from the repository flow until the next distinct
            // query cancels it.
            emitAll(flow)
        }
        .toLoadState()
        .shareIn(scope = viewModelScope, started = SharingStarted.Eagerly, replay = 1)

    /**
     * Calls loadAlbumTracks, which removes every track of the album from the playback queue and
     * deletes it from the repository; the callback runs once that work ends.
     */
    fun deleteAlbum(albumItem: AlbumItem, callback: (ResultState<Unit>) -> Unit) {
        viewModelScope.launch {
            callback(loadAlbumTracks(album = albumItem.album))
        }
    }

    /**
     * Same deletion as deleteAlbum, for an album listed under an artist in the search results.
     */
    fun deleteAlbumItem(albumItem: ArtistAlbumItem, callback: (ResultState<Unit>) -> Unit) {
        viewModelScope.launch {
            callback(loadAlbumTracks(album = albumItem.album))
        }
    }

    /**
     * Removes and deletes every track the repository returns for the artist.
     */
    fun deleteArtist(artistItem: ArtistItem, callback: (ResultState<Unit>) -> Unit) {
        viewModelScope.launch {
            callback(loadArtistTracks(artist = artistItem.artist))
        }
    }

    fun deletePlaylist(playlistItem: PlaylistItem, callback: (ResultState<Unit>) -> Unit) {
        viewModelScope.launch {
            callback(deletePlaylist(playlist = playlistItem.playlist))
        }
    }

    /**
     * Deletes this single track through addTrackToQueue, which passes a one-item list to
     * deleteTracks.
     */
    fun deleteTrack(trackItem: TrackItem, callback: (ResultState<Unit>) -> Unit) {
        viewModelScope.launch {
            callback(addTrackToQueue(track = trackItem.track))
        }
    }

    /**
     * Fetches the album's tracks, opens them as the playback queue and starts playing.
     */
    fun playAlbum(albumItem: AlbumItem, callback: (ResultState<Unit>) -> Unit) {
        albumJob?.cancel()
        albumJob = viewModelScope.launch {
            callback(queueAlbumTracks(album = albumItem.album))
        }
    }

    fun playAlbumItem(albumItem: ArtistAlbumItem, callback: (ResultState<Unit>) -> Unit) {
        albumJob?.cancel()
        albumJob = viewModelScope.launch {
            callback(queueAlbumTracks(album = albumItem.album))
        }
    }

    fun playArtist(artistItem: ArtistItem, callback: (ResultState<Unit>) -> Unit) {
        albumJob?.cancel()
        albumJob = viewModelScope.launch {
            callback(queueArtistTracks(artist = artistItem.artist))
        }
    }

    fun playPlaylist(playlistItem: PlaylistItem, callback: (ResultState<Unit>) -> Unit) {
        albumJob?.cancel()
        albumJob = viewModelScope.launch {
            callback(queuePlaylistTracks(playlist = playlistItem.playlist))
        }
    }

    fun playTrack(trackItem: TrackItem, callback: (ResultState<Unit>) -> Unit) {
        albumJob?.cancel()
        albumJob = viewModelScope.launch {
            callback(queueTrack(track = trackItem.track))
        }
    }

    /**
     * Reports a failure through the callback when the system settings write is rejected.
     */
    fun setRingtone(trackItem: TrackItem, callback: (ResultState<Unit>) -> Unit) {
        trackJob?.cancel()
        trackJob = viewModelScope.launch {
            callback(setRingtone(track = trackItem.track))
        }
    }

    /**
     * Fetches the album's tracks and deletes them; an exception from deleteTracks is raised inside
     * CoroutineRunner.run, whose result becomes the callback's ResultState.
     */
    private suspend fun loadAlbumTracks(album: MediaItem) = CoroutineRunner.run {
        musicRepository.getAlbumTracks(album.mediaId).let { deleteTracks(tracks = it) }
    }

    private suspend fun loadArtistTracks(artist: MediaItem) = CoroutineRunner.run {
        musicRepository.getArtistTracks(artist.mediaId).let { deleteTracks(tracks = it) }
    }

    /**
     * A row count of zero or less from the repository counts as failure and is raised as an
     * exception.
     */
    private suspend fun deletePlaylist(playlist: MediaItem) = CoroutineRunner.run {
        if (musicRepository.deletePlaylist(playlist = playlist) <= 0) {
            throw RuntimeException("Failed to delete a playlist from MediaStore")
        }
    }

    private suspend fun addTrackToQueue(track: MediaItem) = CoroutineRunner.run {
        deleteTracks(tracks = listOf(track))
    }

    /**
     * Each track id is taken out of the playback queue on the IO dispatcher first, so the player
     * is not left holding entries whose media has been removed.
     */
    private suspend fun deleteTracks(tracks: List<MediaItem>) {
        // Removes the tracks from playback before deleting them from MediaStore.
        withContext(Dispatchers.IO) {
            tracks.map { getItemId(it) }.forEach(playbackController::removeFromQueue)
        }
        // Throws when the repository reports no deleted rows, so callers see a failure rather than
        // a silent no-op.
        if (musicRepository.deleteTracks(tracks = tracks) <= 0) {
            throw RuntimeException("Failed to delete tracks from MediaStore")
        }
    }

    private suspend fun queueAlbumTracks(album: MediaItem) = CoroutineRunner.run {
        musicRepository.getAlbumTracks(album.mediaId).let { enqueueTrackIds(tracks = it) }
    }

    private suspend fun queueArtistTracks(artist: MediaItem) = CoroutineRunner.run {
        musicRepository.getArtistTracks(artist.mediaId).let { enqueueTrackIds(tracks = it) }
    }

    private suspend fun queuePlaylistTracks(playlist: MediaItem) = CoroutineRunner.run {
        musicRepository.getPlaylistMembers(playlist.mediaId).let { enqueueTrackIds(tracks = it) }
    }

    private suspend fun queueTrack(track: MediaItem) = CoroutineRunner.run {
        enqueueTrackIds(tracks = listOf(track))
    }

    /**
     * The whole list is opened as the queue, so queuing a 12-track album passes 12 ids in the
     * order the repository returned them.
     */
    private suspend fun enqueueTrackIds(tracks: List<MediaItem>) {
        withContext(Dispatchers.IO) {
            val ids = tracks.map { getItemId(it) }.toLongArray()
            // open must come before play so that playback starts on the newly loaded ids; 0 is
            // passed as open's second argument.
            playbackController.open(ids, 0)
            playbackController.play()
        }
    }

    private suspend fun setRingtone(track: MediaItem) = CoroutineRunner.run {
        // The track id is appended to the external audio content URI, so id 42 gives a URI ending
        // in "/42", which is stored in its string form.
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            .withAppendedId(getItemId(track)).toString()
        val resolver = getApplication<Application>().contentResolver
        withContext(Dispatchers.Default) {
            // putString returns false when the write fails; that result is turned into an
            // exception so it reaches the callback as a failure.
            if (!Settings.System.putString(resolver, Settings.System.RINGTONE, uri)) {
                throw RuntimeException("Failed to set ringtone")
            }
        }
    }

    /**
     * mapItemLists applies the constructor reference to each item of every list the repository
     * emits.
     */
    private fun searchAlbums(query: String): Flow<List<AlbumItem>> {
        return musicRepository.searchAlbums(query).mapItemLists(::AlbumItem)
    }

    private fun searchAll(query: String): Flow<List<ItemSource>> {
        return musicRepository.searchAll(query).mapListsToAllItems()
    }

    private fun searchArtists(query: String): Flow<List<ItemSource>> {
        return musicRepository.searchArtists(query).mapListsToArtistItems()
    }

    private fun searchPlaylists(query: String): Flow<List<PlaylistItem>> {
        return musicRepository.searchPlaylists(query).mapItemLists(::PlaylistItem)
    }

    private fun searchTracks(query: String): Flow<List<TrackItem>> {
        return musicRepository.searchTracks(query).mapItemLists(::TrackItem)
    }

    /**
     * Null becomes an empty string, which the result flow treats as a blank query and answers with
     * an empty list.
     */
    fun setSearchQuery(query: String?) {
        viewModelScope.launch {
            searchQueryFlow.emit(query.orEmpty())
        }
    }

    /**
     * Trims every upstream value before passing it on, by wrapping the downstream collector rather
     * than using an operator.
     */
    private class TrimmedQueryFlow(private val upstream: Flow<String>) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            upstream.collect(TrimmedQueryCollector(collector))
        }

        private class TrimmedQueryCollector(private val downstream: FlowCollector<String>) : FlowCollector<String> {
            override suspend fun emit(value: String) {
                downstream.emit(value.trim())
            }
        }
    }

    /**
     * For each list the repository emits, builds up to four sections in a fixed order: artists,
     * albums, tracks, playlists. Sections with no matching items are left out, so 2 artists and 8
     * tracks give an artist section with 2 entries and a track section with the first 5 tracks.
     */
    private fun Flow<List<MediaItem>>.mapListsToAllItems(): Flow<List<ItemSource>> = flow {
        collect { items ->
            val result = mutableListOf<ItemSource>()

            // At most five artists are kept, and each costs one getArtistAlbums call, repeated for
            // every list the repository emits; each artist becomes a ConcatAdapter headed by the
            // artist and followed by its albums.
            val artistItems = items.filter { isArtist(it) }.take(5).mapNotNull { artist ->
                musicRepository.getArtistAlbums(artist.mediaId).let { albums ->
                    ConcatAdapter(ArtistItem(artist)).apply {
                        addAll(albums.map { album -> ArtistAlbumItem(album) })
                    }
                }
            }

            if (artistItems.isNotEmpty()) {
                result.add(SectionAdapter(ArtistsTab()).apply {
                    addAll(artistItems)
                })
            }

            val albumItems = items.filter { isAlbum(it) }.take(5).map(::AlbumItem)

            if (albumItems.isNotEmpty()) {
                result.add(SectionAdapter(AlbumsTab()).apply {
                    addAll(albumItems)
                })
            }

            val trackItems = items.filter { isTrack(it) }.take(5).map(::TrackItem)

            if (trackItems.isNotEmpty()) {
                result.add(SectionAdapter(TracksTab()).apply {
                    addAll(trackItems)
                })
            }

            val playlistItems = items.filter { isPlaylist(it) }.take(5).map(::PlaylistItem)

            if (playlistItems.isNotEmpty()) {
                result.add(SectionAdapter(PlaylistsTab()).apply {
                    addAll(playlistItems)
                })
            }

            emit(result)
        }
    }

    /**
     * Unlike the all-results view, every artist is kept, with one getArtistAlbums call per artist
     * for each emitted list.
     */
    private fun Flow<List<MediaItem>>.mapListsToArtistItems(): Flow<List<ItemSource>> = flow {
        collect { items ->
            emit(items.map { artist ->
                val albums = musicRepository.getArtistAlbums(artist.mediaId)
                ConcatAdapter(ArtistItem(artist)).apply {
                    addAll(albums.map { ArtistAlbumItem(it) })
                }
            })
        }
    }

    /**
     * The mapper is typed as an extension on MediaItem, so constructor references such as
     * ::TrackItem fit it directly.
     */
    private fun <T> Flow<List<MediaItem>>.mapItemLists(mapper: MediaItem.() -> T): Flow<List<T>> = map { items ->
        items.map { it.mapper() }
    }
}
