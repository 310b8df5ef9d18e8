/*
 * Shows the user's playlists in a list whose first row is a fixed "Recently added" header, and
 * turns taps and context-menu choices into play, open, rename and delete actions. The permission
 * view is shown and the list hidden until onPermissionGranted runs; that call starts collecting
 * the view model's state, and a success state reveals the list and hands its items to the adapter.
 * Playing and deleting go through view model calls whose result callbacks open playback, show a
 * toast or dialog, or log the error. List state saved in the bundle is kept until the first list
 * is submitted, then restored once.
 */
package com.valvotia.android.apps.music.ui

import app.album.PlaylistsViewModel
import app.album.PlaylistsAdapter
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import app.ui.AppBaseMediaActivity
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.collectLatest
import logging.Logger
import app.media.MediaUtils.createPlaybackIntent
import app.media.handleRecoverableError
import app.media.MediaUtils.refreshPlaybackTab
import app.media.MediaUtils.setupTabMenu
import app.recovery.LoadState
import app.recovery.OperationFailure
import app.recovery.SuccessResult

@SuppressLint("UnsafeOptInUsageError")
class PlaylistsActivity : AppBaseMediaActivity(), AdapterView.OnItemClickListener {

    private val viewModel: PlaylistsViewModel by viewModels()
    private lateinit var permissionView: View
    private lateinit var listView: ListView
    private lateinit var listAdapter: PlaylistsAdapter

    /**
     * List view state read from the saved bundle and held until showPlaylists restores it; it is
     * null again after the first submitted list, so later state updates do not jump back to the
     * old position.
     */
    private var listViewState: Parcelable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.title_tab_playlists)
        setContentView(R.layout.activity_media_playlist_list)

        permissionView = findViewById(R.id.permission)
        // Starts in the "waiting for permission" layout, with both the list and its empty view
        // hidden; onPermissionGranted and showPlaylists reveal them later.
        permissionView.visibility = View.VISIBLE

        findViewById<View>(android.R.id.empty).visibility = View.GONE

        listView = findViewById(android.R.id.list)
        listView.visibility = View.GONE

        listAdapter = PlaylistsAdapter(this)
        listView.adapter = listAdapter
        listView.onItemClickListener = this
        registerForContextMenu(listView)

        // add header view
        val inflater = LayoutInflater.from(this)
        // Inflating with listView as parent but without attaching gives the header correct layout
        // params; addHeaderView then makes it row 0 and shifts every adapter row down by
        // headerViewsCount.
        val view = inflater.inflate(R.layout.list_item_media_recently_added, listView, false)
        listView.addHeaderView(view)

        setupTabMenu(this, R.id.tab_menu, 3)

        if (savedInstanceState != null) {
            listViewState = savedInstanceState.getParcelable("list_view_state")
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        val info = menuInfo as AdapterView.AdapterContextMenuInfo
        // Row 0 is the header added in onCreate, so it gets its own menu and is never looked up in
        // the adapter.
        if (info.position == 0) {
            // "Recently added" header
            menuInflater.inflate(R.menu.popup_recently_added, menu)
            menu.setHeaderTitle(R.string.playlist_recently_added)
        } else {
            menuInflater.inflate(R.menu.popup_playlist, menu)
            // Maps the list position to an adapter index; with one header, list position 3 is
            // adapter item 2.
            val playlist = listAdapter.getItem(info.position - listView.headerViewsCount)
            menu.setHeaderTitle(playlist.mediaMetadata.title)
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
        // The header menu handles only the play action; any other id returns false so the
        // framework can keep dispatching it.
        if (info.position == 0) {
            return when (item.itemId) {
                R.id.action_play_recently_added -> {
                    playRecentlyAdded()
                    true
                }
                else -> {
                    false
                }
            }
        }
        // Playlist rows are mapped past the header the same way onCreateContextMenu does, so both
        // resolve the same item.
        val playlist = listAdapter.getItem(info.position - listView.headerViewsCount)
        return when (item.itemId) {
            R.id.action_play_playlist -> {
                playPlaylist(playlist)
                true
            }
            R.id.action_rename_playlist -> {
                showRenameDialog(playlist)
                true
            }
            R.id.action_delete_playlist -> {
                showDeleteDialog(playlist)
                true
            }
            else -> {
                false
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Same header rule as the context menu: row 0 opens recently added, and other rows
        // subtract the header count to reach the adapter item.
        if (position == 0) {
            // Special "Recently added"
            openRecentlyAdded()
        } else {
            // User defined playlists
            openPlaylist(listAdapter.getItem(position - listView.headerViewsCount))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                openSearch()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // While restored state is still pending, the list may not be filled yet and its own state
        // would lose the old position, so the pending state is saved again instead.
        outState.putParcelable("list_view_state", listViewState ?: listView.onSaveInstanceState())

        super.onSaveInstanceState(outState)
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        super.onServiceConnected(name, binder)

        // Update tab menu
        refreshPlaybackTab(this, R.id.tab_menu)
    }

    override fun onPermissionGranted() {
        super.onPermissionGranted()

        permissionView.visibility = View.GONE

        observeState()
    }

    private fun deletePlaylist(playlist: MediaItem) {
        // The callback reacts only to success and failure results; any other result type is
        // ignored.
        viewModel.deletePlaylist(playlist) { result ->
            when (result) {
                is SuccessResult -> showPlaylistDeletedToast()
                is OperationFailure -> handleDeleteError(playlist, result.error)
                else -> {}
            }
        }
    }

    private fun handleDeleteError(playlist: MediaItem, error: Throwable) {
        // Whether the error is unmodifiable or unknown, the explanatory dialog is shown only on
        // API level R (Android 11); on every other level the error is just logged.
        handleRecoverableError(
            error, activity = { this },
            onUnmodifiable = {
                if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.R) {
                    showCannotDeleteDialog(playlist)
                } else {
                    Logger.error(error)
                }
            },
            onUnknown = {
                if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.R) {
                    showCannotDeleteDialog(playlist)
                } else {
                    Logger.error(error)
                }
            })
    }

    private fun observeState() {
        // launchWhenStarted pauses collection while the activity is stopped, and collectLatest
        // cancels the handling of an older state once a newer one arrives.
        lifecycleScope.launchWhenStarted {
            viewModel.state.collectLatest { state ->
                when (state) {
                    is LoadState.Loading -> onLoading()
                    is LoadState.Success -> showPlaylists(state.data)
                    is LoadState.Failure -> logLoadError(state.error)
                    else -> {}
                }
            }
        }
    }

    private fun logLoadError(error: Throwable) {
        Logger.error(error)
    }

    private fun onLoading() {
        // Nothing is shown while loading
    }

    private fun openMediaPlayback() {
        startActivity(createPlaybackIntent(this))
    }

    private fun openPlaylist(playlist: MediaItem) {
        // The playlist travels as a Bundle from MediaItem.toBundle under the "playlist" key, which
        // the receiving activity must read back.
        val intent = Intent(this, PlaylistTracksActivity::class.java)
            .putExtra("playlist", playlist.toBundle())
        startActivity(intent)
    }

    private fun openRecentlyAdded() {
        val intent = Intent(this, RecentlyAddedTracksActivity::class.java)
        startActivity(intent)
    }

    private fun openSearch() {
        startActivity(Intent(this, SearchActivity::class.java))
    }

    private fun playPlaylist(playlist: MediaItem) {
        viewModel.playPlaylist(playlist) { result ->
            when (result) {
                is SuccessResult -> handlePlayResult(result.data)
                is OperationFailure -> logPlaylistPlayError(result.error)
                else -> {}
            }
        }
    }

    /**
     * A false value from playPlaylist means the playlist has no playable items, so a toast is
     * shown instead of opening playback.
     */
    private fun handlePlayResult(success: Boolean) {
        if (success) {
            openMediaPlayback()
        } else {
            Toast.makeText(
                this,
                getString(R.string.message_media_playlist_cannot_be_played_because_it_is_empty),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun logPlaylistPlayError(error: Throwable) {
        Logger.error(error)
    }

    private fun playRecentlyAdded() {
        viewModel.playRecentlyAdded { result ->
            when (result) {
                is SuccessResult -> openMediaPlayback()
                is OperationFailure -> logPlayError(result.error)
                else -> {}
            }
        }
    }

    private fun logPlayError(error: Throwable) {
        Logger.error(error)
    }

    private fun showCannotDeleteDialog(playlist: MediaItem) {
        val ai = packageManager.getApplicationInfo(packageName, 0)
        // The message names both this app's label and the playlist title, looked up through the
        // package manager.
        val message = getString(R.string.message_media_playlist_cannot_be_deleted_on_android11,
            packageManager.getApplicationLabel(ai),
            playlist.mediaMetadata.title)
        val builder = AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton(R.string.action_close) { d, which -> }
        // add Store search suggestion button
        val url = getString(R.string.url_google_play_search_by_keyword, getString(R.string.file_manager))
        val intent = Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse(url))
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The store-search button is added only if some activity resolves the view intent, so the
        // button is never shown without a handler; NEW_TASK is set on the intent.
        val activity = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (activity != null) {
            builder.setNeutralButton(R.string.action_search_store_for_file_manager_apps) { d, which ->
                startActivity(intent)
            }
        }
        builder.create().show()
    }

    private fun showDeleteDialog(playlist: MediaItem) {
        val message = getString(R.string.message_media_playlist_delete, playlist.mediaMetadata.title)
        // Deletion runs only from the positive button; cancel just closes the dialog.
        val dialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.action_delete) { d, which ->
                deletePlaylist(playlist)
            }
            .setNegativeButton(android.R.string.cancel) { d, which -> }
            .create()
        dialog.show()
    }

    private fun showPlaylistDeletedToast() {
        Toast.makeText(this, getString(R.string.message_media_playlist_deleted), Toast.LENGTH_SHORT).show()
    }

    private fun showPlaylists(playlists: List<MediaItem>) {
        // The list becomes visible on every success state, including ones after the first.
        listView.visibility = View.VISIBLE
        // Restoring inside the submit callback lets the rows exist before the saved state is
        // applied; clearing the field afterwards makes the restore happen only once.
        listAdapter.submitPlaylists(playlists) {
            listViewState?.let {
                listView.onRestoreInstanceState(it)
            }
            listViewState = null
        }
    }

    private fun showRenameDialog(playlist: MediaItem) {
        val dialog = PlaylistFragmentKt.newInstance(PlaylistRenameDialog.Companion, playlist)
        // The "rename_playlist" tag identifies this dialog in the support fragment manager.
        dialog.show(supportFragmentManager, "rename_playlist")
    }

}
