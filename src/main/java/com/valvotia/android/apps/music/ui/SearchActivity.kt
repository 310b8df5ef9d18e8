/*
 * Runs a media search screen. Each edit of the text field goes to SearchViewModel, and its
 * searchResults flow is collected and pushed into one concatenated RecyclerView adapter that holds
 * track, album, artist, playlist and tab rows. Nothing is searched until onPermissionGranted swaps
 * the permission view for the search view, starts collection and fills the field from saved state
 * or from the "query" extra. Tapping a tab row opens another SearchActivity narrowed to one
 * SearchType, carrying the current text; tapping a media row opens a track list or starts
 * playback. Long presses open per-type popup menus whose actions call the view model with a
 * callback, then show a message, open the player or pass the failure to handleRecoverableError.
 */
package com.valvotia.android.apps.music.ui

import app.adapter.ConcatAdapterDefault
import app.adapter.ItemClickListener
import app.adapter.ItemLongClickListener
import app.adapter.ItemSource
import app.adapter.ListItem
import app.album.AlbumItem
import app.album.AlbumsTab
import app.album.ArtistAlbumItem
import app.album.ArtistItem
import app.album.ArtistsTab
import app.album.PlaylistItem
import app.album.PlaylistsTab
import app.album.SearchType
import app.album.SearchType.SearchAlbums
import app.album.SearchType.SearchAll
import app.album.SearchType.SearchArtists
import app.album.SearchType.SearchPlaylists
import app.album.SearchType.SearchTracks
import app.album.SearchViewModel
import app.album.TrackItem
import app.album.TracksTab
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.AppBaseMediaActivity
import com.google.android.material.textfield.TextInputEditText
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.collectLatest
import logging.Logger
import app.media.IntentLauncher
import app.media.MediaUtils.albumOrUnknown
import app.media.MediaUtils.artistOrUnknown
import app.media.MediaUtils.createPlaybackIntent
import app.media.handleRecoverableError
import app.media.MediaUtils.trackOrUnknown
import app.recovery.OperationFailure
import app.recovery.LoadState.Failure
import app.recovery.LoadState.Loading
import app.recovery.LoadState.Success
import app.recovery.SuccessResult
import app.recovery.ViewModelFactoriesKt.createViewModelFactory
import com.valvotia.android.apps.music.ui.MediaArgumentsKt.newAlbumsFragment
import com.valvotia.android.apps.music.ui.MediaArgumentsKt.newArtistsFragment
import com.valvotia.android.apps.music.ui.MediaArgumentsKt.newTracksFragment
import com.valvotia.android.apps.music.ui.PlaylistFragmentKt.newInstance

/**
 * The activity is its own click, long-click, text and editor-action listener, so every row event
 * and every edit of the field ends in a method of this class.
 */
class SearchActivity : AppBaseMediaActivity(), ItemClickListener, ItemLongClickListener,
    TextWatcher, TextView.OnEditorActionListener {

    /**
     * The factory is lazy and reads searchMode when viewModel is first used. No code may reach
     * viewModel before onCreate assigns searchMode. In this class the first use comes from
     * onPermissionGranted or from onTextChanged, and both run after onCreate.
     */
    private val viewModel by viewModels<SearchViewModel> {
        createViewModelFactory {
            SearchViewModel(application, searchMode)
        }
    }
    /**
     * Fixed for the life of the activity; a narrowed mode only arises by starting a new instance
     * through the search* functions.
     */
    private lateinit var searchMode: SearchType
    private lateinit var permissionView: View
    private lateinit var searchView: View
    private lateinit var emptyView: View
    private lateinit var listView: RecyclerView
    private lateinit var listAdapter: ConcatAdapterDefault
    private lateinit var editText: TextInputEditText
    /**
     * Holds the field's saved view state from onCreate until onPermissionGranted, because the text
     * is only put back once the search view is shown. Null means a fresh start, and then the
     * "query" extra is used instead.
     */
    private var savedEditTextState: Parcelable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "mode" extra falls back to searching every type.
        searchMode = intent.getParcelableExtra("mode") ?: SearchAll
        // The when is an expression with no else branch, so adding a SearchType value needs a
        // matching title branch here before this compiles.
        setTitle(
            when (searchMode) {
                SearchAll -> R.string.media_search_title_all
                SearchTracks -> R.string.media_search_title_tracks
                SearchAlbums -> R.string.media_search_title_albums
                SearchArtists -> R.string.media_search_title_artists
                SearchPlaylists -> R.string.media_search_title_playlists
            }
        )
        setContentView(R.layout.activity_media_search)
        permissionView = findViewById(R.id.permission)
        // The screen starts in the permission state: only the permission view is visible. The
        // empty and list views stay hidden until updateResults decides between them.
        permissionView.visibility = View.VISIBLE
        searchView = findViewById(R.id.search)
        searchView.visibility = View.GONE
        emptyView = findViewById(android.R.id.empty)
        emptyView.visibility = View.GONE
        listView = findViewById(android.R.id.list)
        listView.visibility = View.GONE
        listView.layoutManager = LinearLayoutManager(this)
        // With no item animator, rows change at once whenever a new result list is submitted.
        listView.itemAnimator = null
        listView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        listAdapter = ConcatAdapterDefault()
        listView.adapter = listAdapter
        listAdapter.setItemClickListener(this)
        listAdapter.setItemLongClickListener(this)
        editText = findViewById(R.id.edit_text)
        // The watcher fires for typed and programmatic changes alike, so the setText and
        // onRestoreInstanceState calls in onPermissionGranted also submit a query.
        editText.addTextChangedListener(this)
        editText.setOnEditorActionListener(this)
        // The state is only read here; it is applied later, in onPermissionGranted.
        if (savedInstanceState != null) {
            savedEditTextState = savedInstanceState.getParcelable("edit_text_state")
        }
    }

    /**
     * Stores the field's own view state so a recreated activity restores what the user typed
     * instead of reapplying the "query" extra it was opened with.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("edit_text_state", editText.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    /**
     * Switches from the permission view to the search view before any work starts. Collection is
     * launched first. Filling the field then triggers onTextChanged, which submits the first
     * query.
     */
    override fun onPermissionGranted() {
        super.onPermissionGranted()
        permissionView.visibility = View.GONE
        searchView.visibility = View.VISIBLE
        collectSearchResults()
        val state = savedEditTextState
        // After recreation the saved state wins over the intent extra, so an edited query is not
        // reset to the one the screen opened with.
        if (state == null) {
            val query = intent.getStringExtra("query")
            editText.setText(query)
        } else {
            editText.onRestoreInstanceState(state)
        }
        // Only the all-types search takes focus and raises the keyboard. Narrowed searches opened
        // from a tab row leave the keyboard down.
        if (searchMode == SearchAll) {
            editText.setOnFocusChangeListener(this::onEditTextFocusChanged)
            editText.requestFocus()
        }
    }

    /**
     * launchWhenStarted pauses collection while the activity is below STARTED. collectLatest
     * cancels the handling of an older emission when a newer one arrives. Loading changes nothing
     * on screen and Failure is only logged, so the last rows shown stay until the next Success.
     */
    private fun collectSearchResults() {
        lifecycleScope.launchWhenStarted {
            viewModel.searchResults.collectLatest { result ->
                when (result) {
                    is Loading -> onSearchLoading()
                    is Failure -> logSearchFailure(result)
                    is Success -> updateResults(result.data)
                }
            }
        }
    }

    private fun logSearchFailure(type: Failure) {
        Logger.error(type.error)
    }

    private fun onSearchLoading() {
    }

    /**
     * Registered only in SearchAll mode. Once the field gains focus, the window asks for the soft
     * keyboard to be shown.
     */
    private fun onEditTextFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
    }

    /**
     * Tab rows start a narrowed search, album and playlist rows open their track lists, and track
     * rows start playback at once. Tapping an ArtistItem does nothing; its actions exist only in
     * the long-press menu.
     */
    override fun onItemClick(item: ListItem, view: View) {
        when (item) {
            is AlbumItem          -> openAlbumTracks(item)
            is AlbumsTab          -> searchAlbums()
            is ArtistAlbumItem    -> openAlbumItemTracks(item)
            is ArtistItem         -> Unit
            is ArtistsTab         -> searchArtists()
            is PlaylistItem       -> openPlaylistTracks(item)
            is PlaylistsTab       -> searchPlaylists()
            is TrackItem          -> playTrack(item)
            is TracksTab          -> searchTracks()
        }
    }

    /**
     * Each media row type gets its own popup menu, and ArtistAlbumItem reuses the album menu.
     * Returning true consumes the long press. Tab rows fall through to false, which leaves the
     * press unhandled.
     */
    override fun onItemLongClick(item: ListItem, view: View): Boolean {
        if (item is TrackItem) {
            PopupMenu(this, view).run {
                inflate(R.menu.popup_track)
                setOnMenuItemClickListener { menuItem -> onTrackMenuItemClicked(item, menuItem) }
                show()
            }
            return true
        } else if (item is AlbumItem) {
            PopupMenu(this, view).run {
                inflate(R.menu.popup_album)
                setOnMenuItemClickListener { menuItem -> onAlbumMenuItemClicked(item, menuItem) }
                show()
            }
            return true
        } else if (item is ArtistItem) {
            PopupMenu(this, view).run {
                inflate(R.menu.popup_artist)
                setOnMenuItemClickListener { menuItem -> onArtistMenuItemClicked(item, menuItem) }
                show()
            }
            return true
        } else if (item is ArtistAlbumItem) {
            PopupMenu(this, view).run {
                inflate(R.menu.popup_album)
                setOnMenuItemClickListener { menuItem -> onAlbumItemMenuItemClicked(item, menuItem) }
                show()
            }
            return true
        } else if (item is PlaylistItem) {
            PopupMenu(this, view).run {
                inflate(R.menu.popup_playlist)
                setOnMenuItemClickListener { menuItem -> onPlaylistMenuItemClicked(item, menuItem) }
                show()
            }
            return true
        }
        return false
    }

    /**
     * The cast holds because this wrapper is only attached in the TrackItem branch of
     * onItemLongClick. The four wrappers below rely on the same pairing with their own branch.
     */
    private fun onTrackMenuItemClicked(item: ListItem, menuItem: MenuItem): Boolean {
        return handleTrackMenuItem(menuItem, item as TrackItem)
    }

    private fun onAlbumMenuItemClicked(item: ListItem, menuItem: MenuItem): Boolean {
        return handleAlbumMenuItem(menuItem, item as AlbumItem)
    }

    private fun onArtistMenuItemClicked(item: ListItem, menuItem: MenuItem): Boolean {
        return handleArtistMenuItem(menuItem, item as ArtistItem)
    }

    private fun onAlbumItemMenuItemClicked(item: ListItem, menuItem: MenuItem): Boolean {
        return handleAlbumItemMenuItem(menuItem, item as ArtistAlbumItem)
    }

    private fun onPlaylistMenuItemClicked(item: ListItem, menuItem: MenuItem): Boolean {
        return handlePlaylistMenuItem(menuItem, item as PlaylistItem)
    }

    /**
     * With an empty list and query "abc", the empty view shows and the list hides. With an empty
     * list and a blank or null query, both are hidden. Any non-empty list shows the list and hides
     * the empty view. The data is submitted in every case, including when it is empty.
     */
    private fun updateResults(data: List<ItemSource>) {
        val isEmpty = data.isEmpty()
        val isQueryBlank = editText.text.isNullOrBlank()
        // The empty view is only shown for a query that found nothing
        emptyView.visibility = if (isEmpty && !isQueryBlank) View.VISIBLE else View.GONE
        listView.visibility = if (isEmpty) View.GONE else View.VISIBLE
        listAdapter.submitList(data)
    }

    /**
     * Sends the raw field text, which can be null or blank; the view model decides what such a
     * query yields.
     */
    private fun submitSearchQuery() {
        viewModel.setSearchQuery(editText.text?.toString())
    }

    override fun afterTextChanged(text: Editable?) {
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * The Done and Search keys resubmit the current text and consume the action. Any other action
     * returns false, so the keyboard's default handling runs. Because every edit already submits,
     * this usually resends the same query.
     */
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return when (actionId) {
            EditorInfo.IME_ACTION_DONE,
            EditorInfo.IME_ACTION_SEARCH -> {
                submitSearchQuery()
                true
            }
            else -> false
        }
    }

    /**
     * Runs on every character typed or deleted, so the view model receives one query per edit
     * rather than one per press of Search.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        submitSearchQuery()
    }

    /**
     * Opens a new SearchActivity on top of this one, limited to albums and seeded with the current
     * text through the "query" extra. The cast selects the Parcelable overload of putExtra. The
     * three functions below differ only in the mode they pass.
     */
    private fun searchAlbums() {
        val intent = Intent(this, SearchActivity::class.java)
            .putExtra("mode", SearchAlbums as Parcelable)
            .putExtra("query", editText.text?.toString())
        startActivity(intent)
    }

    private fun searchArtists() {
        val intent = Intent(this, SearchActivity::class.java)
            .putExtra("mode", SearchArtists as Parcelable)
            .putExtra("query", editText.text?.toString())
        startActivity(intent)
    }

    private fun searchPlaylists() {
        val intent = Intent(this, SearchActivity::class.java)
            .putExtra("mode", SearchPlaylists as Parcelable)
            .putExtra("query", editText.text?.toString())
        startActivity(intent)
    }

    private fun searchTracks() {
        val intent = Intent(this, SearchActivity::class.java)
            .putExtra("mode", SearchTracks as Parcelable)
            .putExtra("query", editText.text?.toString())
        startActivity(intent)
    }

    /**
     * Maps the track popup's menu ids to actions. Returning true tells PopupMenu the click was
     * handled, and an unknown id returns false.
     */
    private fun handleTrackMenuItem(menuItem: MenuItem, trackItem: TrackItem): Boolean {
        return when (menuItem.itemId) {
            R.id.action_add_to_playlist -> {
                addTrackToPlaylist(trackItem)
                true
            }
            R.id.action_delete -> {
                deleteTrackDialog(trackItem)
                true
            }
            R.id.action_play -> {
                playTrack(trackItem)
                true
            }
            R.id.action_set_ringtone -> {
                setTrackAsRingtone(trackItem)
                true
            }
            else -> false
        }
    }

    /**
     * Handles the same three ids as the artist and ArtistAlbumItem handlers below, each pointing
     * at the add, delete and play paths for its own type.
     */
    private fun handleAlbumMenuItem(menuItem: MenuItem, albumItem: AlbumItem): Boolean {
        return when (menuItem.itemId) {
            R.id.action_add_to_playlist -> {
                addAlbumToPlaylist(albumItem)
                true
            }
            R.id.action_delete -> {
                showDeleteAlbumDialog(albumItem)
                true
            }
            R.id.action_play -> {
                playAlbum(albumItem)
                true
            }
            else -> false
        }
    }

    private fun handleArtistMenuItem(menuItem: MenuItem, artistItem: ArtistItem): Boolean {
        return when (menuItem.itemId) {
            R.id.action_add_to_playlist -> {
                addArtistToPlaylist(artistItem)
                true
            }
            R.id.action_delete -> {
                showDeleteArtistDialog(artistItem)
                true
            }
            R.id.action_play -> {
                playArtist(artistItem)
                true
            }
            else -> false
        }
    }

    private fun handleAlbumItemMenuItem(menuItem: MenuItem, albumItem: ArtistAlbumItem): Boolean {
        return when (menuItem.itemId) {
            R.id.action_add_to_playlist -> {
                addAlbumItemToPlaylist(albumItem)
                true
            }
            R.id.action_delete -> {
                showDeleteAlbumItemDialog(albumItem)
                true
            }
            R.id.action_play -> {
                playAlbumItem(albumItem)
                true
            }
            else -> false
        }
    }

    /**
     * Playlists use their own ids from popup_playlist, with rename in place of add-to-playlist.
     */
    private fun handlePlaylistMenuItem(menuItem: MenuItem, playlistItem: PlaylistItem): Boolean {
        return when (menuItem.itemId) {
            R.id.action_delete_playlist -> {
                showDeletePlaylistDialog(playlistItem)
                true
            }
            R.id.action_play_playlist -> {
                playPlaylist(playlistItem)
                true
            }
            R.id.action_rename_playlist -> {
                showRenamePlaylistDialog(playlistItem)
                true
            }
            else -> false
        }
    }

    /**
     * The dialog receives the playlist's MediaItem and is shown under the tag "rename_playlist".
     */
    private fun showRenamePlaylistDialog(playlistItem: PlaylistItem) {
        val dialog = newInstance(PlaylistRenameDialog.Companion, playlistItem.playlist)
        dialog.show(supportFragmentManager, "rename_playlist")
    }

    /**
     * Every play* function has this shape: the view model reports through the callback, success
     * opens the playback screen through openMediaPlayback, and failure is only logged.
     */
    private fun playPlaylist(playlistItem: PlaylistItem) {
        viewModel.playPlaylist(playlistItem) { result ->
            when (result) {
                is SuccessResult -> onPlaylistPlayStarted()
                is OperationFailure -> logPlaylistError(result.error)
            }
        }
    }

    private fun logPlaylistError(error: Throwable) {
        Logger.error(error)
    }

    private fun onPlaylistPlayStarted() {
        openMediaPlayback()
    }

    /**
     * Runs only after the user confirms in showDeletePlaylistDialog. Success shows a message with
     * the playlist title. Failure passes the MediaItem along so the explanation dialog can name
     * the playlist.
     */
    private fun deletePlaylist(playlistItem: PlaylistItem) {
        viewModel.deletePlaylist(playlistItem) { result ->
            when (result) {
                is SuccessResult -> showPlaylistDeletedMessage(playlistItem)
                is OperationFailure -> handlePlaylistDeleteFailure(playlistItem.playlist, result.error)
            }
        }
    }

    /**
     * The onUnmodifiable and onUnknown callbacks behave the same: on API level R they explain the
     * situation in a dialog, and on other levels they only log. The activity is handed over as a
     * lambda.
     */
    private fun handlePlaylistDeleteFailure(playlist: MediaItem, error: Throwable) {
        handleRecoverableError(
            error = error,
            activity = { this },
            onUnmodifiable = {
                // On Android 11 the playlist file has to be removed with a file manager app
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                    showPlaylistCannotBeDeletedDialog(playlist)
                } else {
                    Logger.error(error)
                }
            },
            onUnknown = {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                    showPlaylistCannotBeDeletedDialog(playlist)
                } else {
                    Logger.error(error)
                }
            },
        )
    }

    /**
     * The message is built from this app's own label, looked up through its ApplicationInfo, and
     * from the playlist title. The store URL comes from a string resource with the localized
     * file_manager keyword filled in.
     */
    private fun showPlaylistCannotBeDeletedDialog(playlist: MediaItem) {
        val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
        val text = getString(
            R.string.message_media_playlist_cannot_be_deleted_on_android11,
            packageManager.getApplicationLabel(applicationInfo),
            playlist.mediaMetadata.title,
        )
        val builder = AlertDialog.Builder(this)
            .setMessage(text)
            .setNegativeButton(R.string.action_close) { _, _ ->
            }
        val storeUrl = getString(
            R.string.url_google_play_search_by_keyword,
            getString(R.string.file_manager),
        )
        // The store search is a plain ACTION_VIEW of that URL, and the new-task flag starts its
        // target in its own task.
        val storeIntent = Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse(storeUrl))
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Offer the store search only when some app can open it
        if (packageManager.resolveActivity(storeIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            builder.setNeutralButton(R.string.action_search_store_for_file_manager_apps) { _, _ ->
                startActivity(storeIntent)
            }
        }
        builder.create().show()
    }

    /**
     * Uses the shared "deleted" string with the playlist title and the base class's showMessage,
     * while the track path uses a toast instead.
     */
    private fun showPlaylistDeletedMessage(playlistItem: PlaylistItem) {
        val text = getString(
            R.string.message_media_deleted,
            playlistItem.playlist.mediaMetadata.title,
        )
        showMessage(text)
    }

    /**
     * Passes the playlist MediaItem as a Bundle under the "playlist" key, so the receiving screen
     * has to read it back from that key.
     */
    private fun openPlaylistTracks(playlistItem: PlaylistItem) {
        val intent = Intent(this, PlaylistTracksActivity::class.java)
            .putExtra("playlist", playlistItem.playlist.toBundle())
        startActivity(intent)
    }

    private fun playTrack(track: TrackItem) {
        viewModel.playTrack(track) { result ->
            when (result) {
                is SuccessResult -> onTrackPlayStarted()
                is OperationFailure -> logTrackPlayError(result.error)
            }
        }
    }

    private fun logTrackPlayError(error: Throwable) {
        Logger.error(error)
    }

    private fun onTrackPlayStarted() {
        openMediaPlayback()
    }

    private fun playAlbum(album: AlbumItem) {
        viewModel.playAlbum(album) { result ->
            when (result) {
                is SuccessResult -> onAlbumPlayStarted()
                is OperationFailure -> logAlbumPlayError(result.error)
            }
        }
    }

    private fun logAlbumPlayError(error: Throwable) {
        Logger.error(error)
    }

    private fun onAlbumPlayStarted() {
        openMediaPlayback()
    }

    private fun playArtist(artist: ArtistItem) {
        viewModel.playArtist(artist) { result ->
            when (result) {
                is SuccessResult -> onArtistPlayStarted()
                is OperationFailure -> logArtistPlayError(result.error)
            }
        }
    }

    private fun logArtistPlayError(error: Throwable) {
        Logger.error(error)
    }

    private fun onArtistPlayStarted() {
        openMediaPlayback()
    }

    private fun playAlbumItem(albumItem: ArtistAlbumItem) {
        viewModel.playAlbumItem(albumItem) { result ->
            when (result) {
                is SuccessResult -> onAlbumItemPlayStarted()
                is OperationFailure -> logAlbumItemPlayError(result.error)
            }
        }
    }

    private fun logAlbumItemPlayError(error: Throwable) {
        Logger.error(error)
    }

    private fun onAlbumItemPlayStarted() {
        openMediaPlayback()
    }

    /**
     * createPlaybackIntent builds the player intent for this context; every successful play*
     * callback ends here.
     */
    private fun openMediaPlayback() {
        val intent = createPlaybackIntent(this)
        startActivity(intent)
    }

    /**
     * The title is converted to a String and passed through trackOrUnknown, which also receives
     * null when the track has no title. Deletion starts only from the positive button; cancel just
     * closes the dialog.
     */
    private fun deleteTrackDialog(trackItem: TrackItem) {
        val text = getString(
            R.string.message_media_delete_track_file,
            trackOrUnknown(this, trackItem.track.mediaMetadata.title?.toString())
        )
        AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(R.string.action_delete) { _, _ ->
                deleteTrack(trackItem)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .create()
            .show()
    }

    /**
     * Success shows a short toast. Failure goes to handleRecoverableError, where both the
     * unmodifiable case and the unknown case are only logged.
     */
    private fun deleteTrack(track: TrackItem) {
        viewModel.deleteTrack(track) { result ->
            when (result) {
                is SuccessResult -> showTrackDeletedToast(track)
                is OperationFailure -> handleTrackDeleteFailure(result.error)
            }
        }
    }

    private fun handleTrackDeleteFailure(error: Throwable) {
        handleRecoverableError(
            error = error,
            activity = { this },
            onUnmodifiable = {
                Logger.error(error)
            },
            onUnknown = {
                Logger.error(error)
            },
        )
    }

    private fun showTrackDeletedToast(trackItem: TrackItem) {
        val text = getString(
            R.string.message_media_deleted,
            trackOrUnknown(this, trackItem.track.mediaMetadata.title?.toString())
        )
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Wraps the single track in a list because the add-to-playlist dialog factory takes a list.
     * The album and artist variants below do the same and use the same "add_to_playlist" tag.
     */
    private fun addTrackToPlaylist(trackItem: TrackItem) {
        val tracks = listOf(trackItem.track)
        newTracksFragment(AddToPlaylistDialogFragment.Companion, tracks)
            .show(supportFragmentManager, "add_to_playlist")
    }

    /**
     * Setting a ringtone needs the write-settings permission, which Settings.System.canWrite
     * checks. Without it, the user is sent toward the settings screen and this call returns
     * without trying again. The user has to pick the menu item again after granting the
     * permission.
     */
    private fun setTrackAsRingtone(item: TrackItem) {
        if (!Settings.System.canWrite(this)) {
            showWriteSettingsDialog()
            return
        }
        viewModel.setRingtone(item) { result ->
            when (result) {
                is SuccessResult -> showRingtoneSetToast(item)
                is OperationFailure -> handleRingtoneFailure(result.error)
            }
        }
    }

    private fun handleRingtoneFailure(error: Throwable) {
        Logger.error(error)
    }

    private fun showRingtoneSetToast(trackItem: TrackItem) {
        val text = getString(
            R.string.message_media_ringtone_set,
            trackOrUnknown(this, trackItem.track.mediaMetadata.title?.toString())
        )
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    private fun showWriteSettingsDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.title_system_write_settings_request)
            .setMessage(R.string.message_system_write_settings_request)
            .setPositiveButton(R.string.positive_system_write_settings_request) { _, _ ->
                openWriteSettings()
            }
            .setNegativeButton(R.string.negative_system_write_settings_request) { _, _ ->
            }
            .create()
            .show()
    }

    /**
     * The package URI points the settings screen at this app's own entry. The launch goes through
     * IntentLauncher.
     */
    private fun openWriteSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            .setData(Uri.parse("package:$packageName"))
        IntentLauncher.launch(this, intent)
    }

    private fun addAlbumToPlaylist(album: AlbumItem) {
        val albums = listOf(album.album)
        newAlbumsFragment(AddToPlaylistDialogFragment.Companion, albums)
            .show(supportFragmentManager, "add_to_playlist")
    }

    /**
     * Follows the same confirm-then-delete flow as tracks, with the album title run through
     * albumOrUnknown.
     */
    private fun showDeleteAlbumDialog(item: AlbumItem) {
        val text = getString(
            R.string.message_media_delete_album_files,
            albumOrUnknown(this, item.album.mediaMetadata.title?.toString())
        )
        AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(R.string.action_delete) { _, _ ->
                deleteAlbum(item)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .create()
            .show()
    }

    /**
     * Success reports through showMessage. Failures of either kind are only logged.
     */
    private fun deleteAlbum(album: AlbumItem) {
        viewModel.deleteAlbum(album) { result ->
            when (result) {
                is SuccessResult -> showAlbumDeletedMessage(album)
                is OperationFailure -> handleAlbumFailure(result.error)
            }
        }
    }

    private fun handleAlbumFailure(error: Throwable) {
        handleRecoverableError(
            error = error,
            activity = { this },
            onUnmodifiable = {
                Logger.error(error)
            },
            onUnknown = {
                Logger.error(error)
            },
        )
    }

    private fun showAlbumDeletedMessage(album: AlbumItem) {
        val text = getString(
            R.string.message_media_deleted,
            albumOrUnknown(this, album.album.mediaMetadata.title?.toString())
        )
        showMessage(text)
    }

    /**
     * Album rows and ArtistAlbumItem rows both open AlbumTracksActivity, with the album MediaItem
     * bundled under the "album" key.
     */
    private fun openAlbumTracks(item: AlbumItem) {
        val intent = Intent(this, AlbumTracksActivity::class.java)
            .putExtra("album", item.album.toBundle())
        startActivity(intent)
    }

    /**
     * ArtistAlbumItem exposes an album MediaItem just as AlbumItem does, so it feeds the same
     * albums dialog factory.
     */
    private fun addAlbumItemToPlaylist(item: ArtistAlbumItem) {
        val albums = listOf(item.album)
        newAlbumsFragment(AddToPlaylistDialogFragment.Companion, albums)
            .show(supportFragmentManager, "add_to_playlist")
    }

    /**
     * Uses the same album-files message as AlbumItem, but confirming leads to deleteAlbumItem, a
     * separate view model call.
     */
    private fun showDeleteAlbumItemDialog(item: ArtistAlbumItem) {
        val text = getString(
            R.string.message_media_delete_album_files,
            albumOrUnknown(this, item.album.mediaMetadata.title?.toString())
        )
        AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(R.string.action_delete) { _, _ ->
                deleteAlbumItem(item)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .create()
            .show()
    }

    /**
     * Success and failure are handled the same way as in deleteAlbum: a message on success, only
     * logging for either failure kind.
     */
    private fun deleteAlbumItem(item: ArtistAlbumItem) {
        viewModel.deleteAlbumItem(item) { result ->
            when (result) {
                is SuccessResult -> showAlbumItemDeletedMessage(item)
                is OperationFailure -> handleAlbumItemDeleteFailure(result.error)
            }
        }
    }

    private fun handleAlbumItemDeleteFailure(error: Throwable) {
        handleRecoverableError(
            error = error,
            activity = { this },
            onUnmodifiable = {
                Logger.error(error)
            },
            onUnknown = {
                Logger.error(error)
            },
        )
    }

    private fun showAlbumItemDeletedMessage(item: ArtistAlbumItem) {
        val text = getString(
            R.string.message_media_deleted,
            albumOrUnknown(this, item.album.mediaMetadata.title?.toString())
        )
        showMessage(text)
    }

    private fun openAlbumItemTracks(item: ArtistAlbumItem) {
        val intent = Intent(this, AlbumTracksActivity::class.java)
            .putExtra("album", item.album.toBundle())
        startActivity(intent)
    }

    private fun addArtistToPlaylist(artist: ArtistItem) {
        val artists = listOf(artist.artist)
        newArtistsFragment(AddToPlaylistDialogFragment.Companion, artists)
            .show(supportFragmentManager, "add_to_playlist")
    }

    /**
     * Artist deletion is confirmed with its own artist-files string, and the title is run through
     * artistOrUnknown.
     */
    private fun showDeleteArtistDialog(item: ArtistItem) {
        val text = getString(
            R.string.message_media_delete_artist_files,
            artistOrUnknown(this, item.artist.mediaMetadata.title?.toString())
        )
        AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(R.string.action_delete) { _, _ ->
                deleteArtist(item)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .create()
            .show()
    }

    /**
     * Success reports through showMessage with the artist title. Failures of either kind are only
     * logged.
     */
    private fun deleteArtist(artist: ArtistItem) {
        viewModel.deleteArtist(artist) { result ->
            when (result) {
                is SuccessResult -> showArtistDeletedMessage(artist)
                is OperationFailure -> handleArtistFailure(result.error)
            }
        }
    }

    private fun handleArtistFailure(error: Throwable) {
        handleRecoverableError(
            error = error,
            activity = { this },
            onUnmodifiable = {
                Logger.error(error)
            },
            onUnknown = {
                Logger.error(error)
            },
        )
    }

    private fun showArtistDeletedMessage(artist: ArtistItem) {
        val text = getString(
            R.string.message_media_deleted,
            artistOrUnknown(this, artist.artist.mediaMetadata.title?.toString())
        )
        showMessage(text)
    }

    /**
     * The playlist title is formatted into the message as it stands, with no OrUnknown helper;
     * confirming calls deletePlaylist.
     */
    private fun showDeletePlaylistDialog(item: PlaylistItem) {
        val text = getString(
            R.string.message_media_playlist_delete,
            item.playlist.mediaMetadata.title
        )
        AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(R.string.action_delete) { _, _ ->
                deletePlaylist(item)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .create()
            .show()
    }
}
