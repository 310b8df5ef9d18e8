/*
 * Shows the music library as a sticky-header expandable list, with artists as groups and their
 * albums as children. Once permission is granted, it collects load states from LibraryViewModel
 * and hands each successful AlphabeticIndex to ArtistsAdapter, switching between the list and the
 * empty view. Long-press menus and child clicks lead to play, add-to-playlist, delete or open
 * actions, and the view-model callbacks report back with a toast, the playback screen or a log
 * entry. Saved list state waits in listViewState until the first index update restores it, and a
 * broadcast receiver registered in onCreate and unregistered in onDestroy re-binds the rows.
 */
package com.valvotia.android.apps.music.ui

import app.album.ArtistsAdapter
import app.album.LibraryViewModel
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.icu.text.AlphabeticIndex
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.view.ContextMenu
import android.view.ContextMenu.ContextMenuInfo
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ExpandableListView
import android.widget.ExpandableListView.ExpandableListContextMenuInfo
import android.widget.ExpandableListView.OnChildClickListener
import android.widget.ExpandableListView.PACKED_POSITION_TYPE_CHILD
import android.widget.ExpandableListView.PACKED_POSITION_TYPE_GROUP
import android.widget.ExpandableListView.getPackedPositionChild
import android.widget.ExpandableListView.getPackedPositionGroup
import android.widget.ExpandableListView.getPackedPositionType
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import app.ui.AppBaseMediaActivity
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.collectLatest
import logging.Logger
import app.media.MediaUtils
import app.media.handleRecoverableError
import app.recovery.LoadState
import app.recovery.OperationFailure
import app.recovery.SuccessResult
import se.emilsjolander.stickylistheaders.StickyListHeadersExpandableListView

@SuppressLint("UnsafeOptInUsageError")
class ArtistsActivity : AppBaseMediaActivity(), OnChildClickListener {

    /**
     * Obtained through the viewModels delegate, so the same instance survives configuration
     * changes and its index flow keeps its state across them.
     */
    private val viewModel by viewModels<LibraryViewModel>()

    /**
     * Set visible in onCreate and hidden only by onPermissionGranted.
     */
    private lateinit var permissionView: View

    private lateinit var emptyView: View

    private lateinit var listView: StickyListHeadersExpandableListView

    /**
     * Assigned in onCreate before the receiver is registered, so onReceive always finds it
     * initialized.
     */
    private lateinit var listAdapter: ArtistsAdapter

    /**
     * Index collection starts here rather than in onCreate, so nothing is queried before
     * permission exists; each call launches a new collector through observeIndex.
     */
    override fun onPermissionGranted() {
        super.onPermissionGranted()
        permissionView.visibility = View.GONE
        observeIndex()
    }

    /**
     * A recordCount of 0 shows the empty view and hides the list; an index with, say, 3 records
     * does the reverse. The lambda given to the adapter restores the saved list state and then
     * clears it, so only the first update it runs for moves the list; later updates keep the
     * user's current position.
     */
    private fun updateIndex(index: AlphabeticIndex<Pair<MediaItem, List<MediaItem>>>) {
        val isEmpty = index.recordCount == 0
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        listView.visibility = if (isEmpty) View.GONE else View.VISIBLE
        listAdapter.updateIndex(index) {
            listViewState?.let { listView.onRestoreInstanceState(it) }
            listViewState = null
        }
    }

    /**
     * The list stays hidden and the permission view shown until onPermissionGranted runs; the
     * first index update then decides between list and empty view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_tab_artists)
        setContentView(R.layout.activity_media_artist_list)
        MediaUtils.setupTabMenu(this, R.id.tab_menu, 0)
        permissionView = findViewById(R.id.permission)
        permissionView.visibility = View.VISIBLE
        emptyView = findViewById(android.R.id.empty)
        emptyView.visibility = View.GONE
        listView = findViewById(android.R.id.list)
        listView.visibility = View.GONE
        listAdapter = ArtistsAdapter(this, lifecycleScope)
        listView.setAdapter(listAdapter)
        listView.setOnChildClickListener(this)
        registerForContextMenu(listView)
        // The receiver listens for the single action below, and onDestroy unregisters it.
        val filter = IntentFilter()
        filter.addAction("com.valvotia.android.apps.music.metachanged")
        registerReceiver(mediaChangedReceiver, filter)
        // The saved state cannot be applied yet because the adapter has no groups; it is kept
        // until updateIndex restores it.
        if (savedInstanceState != null) listViewState =
            savedInstanceState.getParcelable(SAVE_LIST_VIEW_STATE)
    }

    /**
     * The packed position is split into type, group and child indexes. A child row gets the album
     * menu titled with the album title, and a group row gets the artist menu titled with the
     * artist name; MediaUtils supplies a fallback label when the value is null.
     */
    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenuInfo
    ) {
        val contextMenuInfo = menuInfo as ExpandableListContextMenuInfo
        val packedPosition = contextMenuInfo.packedPosition
        val packedPositionType = getPackedPositionType(packedPosition)
        val groupPosition = getPackedPositionGroup(packedPosition)
        val childPosition = getPackedPositionChild(packedPosition)
        when (packedPositionType) {
            PACKED_POSITION_TYPE_CHILD -> {
                menuInflater.inflate(R.menu.popup_album, menu)
                val group = listAdapter.getChild(groupPosition, childPosition)
                menu.setHeaderTitle(MediaUtils.albumOrUnknown(this, group.mediaMetadata.albumTitle?.toString()))
            }

            PACKED_POSITION_TYPE_GROUP -> {
                menuInflater.inflate(R.menu.popup_artist, menu)
                val group = listAdapter.getGroup(groupPosition)
                menu.setHeaderTitle(MediaUtils.artistOrUnknown(this, group.mediaMetadata.artist?.toString()))
            }
        }
    }

    /**
     * The position is decoded again from item.menuInfo because the two menus share item ids such
     * as action_play, so the row type must decide whether the album or the artist branch runs. An
     * unmatched id falls through and returns false, leaving the selection unhandled.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val contextMenuInfo = item.menuInfo as ExpandableListContextMenuInfo
        val packedPosition = contextMenuInfo.packedPosition
        val packedPositionType = getPackedPositionType(packedPosition)
        val groupPosition = getPackedPositionGroup(packedPosition)
        val childPosition = getPackedPositionChild(packedPosition)
        when (packedPositionType) {
            PACKED_POSITION_TYPE_CHILD -> {
                val album = listAdapter.getChild(groupPosition, childPosition)
                when (item.itemId) {
                    R.id.action_play -> {
                        enqueueAlbum(album)
                        return true
                    }

                    R.id.action_add_to_playlist -> {
                        showAddAlbumToPlaylist(album)
                        return true
                    }

                    R.id.action_delete -> {
                        showDeleteAlbumDialog(album)
                        return true
                    }
                }
            }

            PACKED_POSITION_TYPE_GROUP -> {
                val artist = listAdapter.getGroup(groupPosition)
                when (item.itemId) {
                    R.id.action_play -> {
                        enqueueArtist(artist)
                        return true
                    }

                    R.id.action_add_to_playlist -> {
                        showAddArtistToPlaylist(artist)
                        return true
                    }

                    R.id.action_delete -> {
                        showDeleteArtistDialog(artist)
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * The search item is added before super so the base class can still add or change entries.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                openSearch()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returning true consumes child clicks; group clicks are not routed here, so the list keeps
     * its default expand and collapse behavior.
     */
    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val album = listAdapter.getChild(groupPosition, childPosition)
        openAlbum(album)
        return true
    }

    /**
     * Only SuccessResult and OperationFailure are acted on; any other result type is ignored by
     * the else branch.
     */
    private fun deleteAlbum(item: MediaItem) {
        viewModel.deleteAlbum(item) { result ->
            when (result) {
                is SuccessResult -> onAlbumDeleted(item)
                is OperationFailure -> handleAlbumError(result.error)
                else -> {}
            }
        }
    }

    private fun deleteArtist(item: MediaItem) {
        viewModel.deleteArtist(item) { result ->
            when (result) {
                is SuccessResult -> onArtistDeleted(item)
                is OperationFailure -> handleArtistError(result.error)
                else -> {}
            }
        }
    }

    /**
     * On success the playback screen opens; a failure is only logged and the user stays on this
     * list.
     */
    private fun enqueueAlbum(item: MediaItem) {
        viewModel.enqueueAlbum(item) { result ->
            when (result) {
                is SuccessResult -> openPlaybackAfterEnqueue()
                is OperationFailure -> logEnqueueAlbumError(result.error)
                else -> {}
            }
        }
    }

    private fun enqueueArtist(item: MediaItem) {
        viewModel.enqueueArtist(item) { result ->
            when (result) {
                is SuccessResult -> openPlaybackAfterEnqueue()
                is OperationFailure -> logEnqueueArtistError(result.error)
                else -> {}
            }
        }
    }

    /**
     * Nothing is deleted until the positive button is pressed; the negative button does nothing
     * beyond the dialog's own dismissal.
     */
    private fun showDeleteAlbumDialog(item: MediaItem) {
        val message = getString(
            R.string.message_media_delete_album_files,
            MediaUtils.albumOrUnknown(this, item.mediaMetadata.title?.toString())
        )
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.action_delete) { _, _ -> deleteAlbum(item) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .create()
            .show()
    }

    private fun showDeleteArtistDialog(item: MediaItem) {
        val message = getString(
            R.string.message_media_delete_artist_files,
            MediaUtils.artistOrUnknown(this, item.mediaMetadata.title?.toString())
        )
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.action_delete) { _, _ -> deleteArtist(item) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .create()
            .show()
    }

    /**
     * The chosen album is wrapped in a one-element list and the fragment is shown under the
     * "add_to_playlist" tag.
     */
    private fun showAddAlbumToPlaylist(item: MediaItem) {
        MediaArgumentsKt.newAlbumsFragment(AddToPlaylistDialogFragment.Companion, listOf(item))
            .show(supportFragmentManager, "add_to_playlist")
    }

    private fun showAddArtistToPlaylist(item: MediaItem) {
        MediaArgumentsKt.newArtistsFragment(AddToPlaylistDialogFragment.Companion, listOf(item))
            .show(supportFragmentManager, "add_to_playlist")
    }

    /**
     * The item is passed as a Bundle under the "album" extra, so AlbumTracksActivity must read
     * that same key.
     */
    private fun openAlbum(item: MediaItem) {
        val intent = Intent(this, AlbumTracksActivity::class.java)
            .putExtra("album", item.toBundle())
        startActivity(intent)
    }

    private fun onAlbumDeleted(item: MediaItem) {
        val message = getString(
            R.string.message_media_deleted,
            MediaUtils.albumOrUnknown(this, item.mediaMetadata.title?.toString())
        )
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun onArtistDeleted(item: MediaItem) {
        val message = getString(
            R.string.message_media_deleted,
            MediaUtils.artistOrUnknown(this, item.mediaMetadata.title?.toString())
        )
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun openPlaybackAfterEnqueue() {
        openPlayback()
    }

    private fun openPlayback() {
        val intent = MediaUtils.createPlaybackIntent(this)
        startActivity(intent)
    }

    private fun openSearch() {
        startActivity(Intent(this, SearchActivity::class.java))
    }

    /**
     * Passes the activity and two lambdas that both only log the error; which lambda runs in which
     * case is decided inside handleRecoverableError.
     */
    private fun handleAlbumError(error: Throwable) {
        handleRecoverableError(
            error,
            { this },
            { Logger.error(error) },
            { Logger.error(error) }
        )
    }

    private fun handleArtistError(error: Throwable) {
        handleRecoverableError(
            error,
            { this },
            { Logger.error(error) },
            { Logger.error(error) }
        )
    }

    private fun logEnqueueAlbumError(error: Throwable) {
        Logger.error(error)
    }

    private fun logEnqueueArtistError(error: Throwable) {
        Logger.error(error)
    }

    private fun logIndexFailure(state: LoadState.Failure) {
        Logger.error(state.error)
    }

    /**
     * A loading state leaves the views as they are, so the previous index or the permission view
     * stays on screen.
     */
    private fun onIndexLoading() {
        return
    }

    // Collects the artist index states from the view model within the lifecycle scope.
    private fun observeIndex() {
        // launchWhenStarted suspends collection while the activity is below STARTED. collectLatest
        // cancels a handler that is still running when a newer state arrives, so only the latest
        // index is applied.
        lifecycleScope.launchWhenStarted {
            viewModel.indexFlow.collectLatest { state ->
                when (state) {
                    is LoadState.Loading -> onIndexLoading()
                    is LoadState.Success -> updateIndex(state.data)
                    is LoadState.Failure -> logIndexFailure(state)
                }
            }
        }
    }

    /**
     * The playback tab is refreshed once the service is bound, because before that point it cannot
     * report what is playing.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        MediaUtils.refreshPlaybackTab(this, R.id.tab_menu)
    }

    /**
     * Pairs with the registerReceiver call in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        MediaUtils.unregisterQuietly(this, mediaChangedReceiver)
    }

    /**
     * If the restored state has not been applied yet because the index has not loaded, that
     * pending state is saved instead of the empty list's state. For example, a second rotation
     * before the data arrives still keeps the first position.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(SAVE_LIST_VIEW_STATE, listViewState ?: listView.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    /**
     * Any matching broadcast only re-binds the visible rows through the adapter; it does not
     * reload the index from the view model.
     */
    private val mediaChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            listAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Holds list state restored in onCreate until updateIndex applies it; it is null once applied
     * or when nothing was saved.
     */
    private var listViewState: Parcelable? = null

    companion object {
        /**
         * Bundle key shared by onSaveInstanceState and onCreate.
         */
        private const val SAVE_LIST_VIEW_STATE = "list_view_state"
    }
}
