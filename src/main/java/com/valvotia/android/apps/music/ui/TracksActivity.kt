/*
 * Shows the device's tracks in a list with sticky alphabetic headers, and offers play, delete,
 * add-to-playlist and set-as-ringtone actions on each track. Tracks are loaded only after
 * onPermissionGranted starts collecting the view model's indexFlow, so until then only the
 * permission view is visible. Each LoadState.Success index is handed to showTracks, which switches
 * between the empty view and the list and restores any saved scroll position once. Item clicks and
 * context-menu choices go to the view model with result callbacks, which open the player, show a
 * toast, or log the error.
 */
package com.valvotia.android.apps.music.ui

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.icu.text.AlphabeticIndex
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.provider.Settings
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import app.album.TrackAdapter
import app.album.TrackIndexViewModel
import app.recovery.LoadState
import app.recovery.OperationFailure
import app.recovery.SuccessResult
import app.ui.AppBaseMediaActivity
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.collectLatest
import logging.Logger
import se.emilsjolander.stickylistheaders.StickyListHeadersListView
import app.media.IntentLauncher
import app.media.MediaUtils
import app.media.handleRecoverableError

/**
 * Lists tracks under alphabetic index headers.
 */
class TracksActivity : AppBaseMediaActivity(), AdapterView.OnItemClickListener {
    /**
     * Built in onCreate with lifecycleScope, and redrawn in onResume and whenever the metachanged
     * broadcast arrives.
     */
    private lateinit var listAdapter: TrackAdapter

    private lateinit var listView: StickyListHeadersListView

    private lateinit var emptyView: View

    private lateinit var permissionView: View

    /**
     * Scroll state read from the saved bundle and kept until the first index is shown, then set to
     * null. While it is non-null, onSaveInstanceState writes it back, so a rotation before any
     * data loads keeps the old position instead of saving the still-empty list.
     */
    private var listViewState: Parcelable? = null

    private val viewModel: TrackIndexViewModel by viewModels()

    /**
     * Only redraws the current rows and does not reload the index. It listens for the action
     * registered in onCreate.
     */
    private val metaChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            listAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_tab_tracks)
        setContentView(R.layout.activity_media_track_list)
        // Marks the tab at position 2 in the tab menu for this screen.
        MediaUtils.setupTabMenu(this, R.id.tab_menu, 2)

        permissionView = findViewById(R.id.permission)
        // At startup the permission view is shown and both the list and the empty view are hidden.
        // onPermissionGranted and showTracks later switch them.
        permissionView.visibility = View.VISIBLE

        emptyView = findViewById(android.R.id.empty)
        emptyView.visibility = View.GONE

        listView = findViewById(android.R.id.list)
        listView.visibility = View.GONE
        listAdapter = TrackAdapter(this, lifecycleScope)
        listView.adapter = listAdapter
        listView.setOnItemClickListener(this)
        registerForContextMenu(listView)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.valvotia.android.apps.music.metachanged")
        // Registered here and removed in onDestroy through unregisterQuietly, so the two calls
        // must stay paired across the activity's lifetime.
        registerReceiver(metaChangedReceiver, intentFilter)

        if (savedInstanceState != null) {
            // Only stored here. It is applied later in showTracks, after the adapter has data to
            // scroll to.
            listViewState = savedInstanceState.getParcelable(
                    "list_view_state")
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu,
                                     v: View,
                                     menuInfo: ContextMenu.ContextMenuInfo) {
        val inflater = menuInflater
        inflater.inflate(R.menu.popup_track, menu)
        // The cast works because the menu comes from registerForContextMenu on the list view. The
        // position is the adapter row used to look up the track.
        val adapterMenuInfo = menuInfo as AdapterView.AdapterContextMenuInfo
        val position = adapterMenuInfo.position
        val track = listAdapter.getItem(position)
        // The title may be null, and trackOrUnknown supplies the label shown in that case.
        val title = track.mediaMetadata.title?.toString()
        menu.setHeaderTitle(MediaUtils.trackOrUnknown(this, title))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        MediaUtils.unregisterQuietly(this, metaChangedReceiver)
    }

    override fun onItemClick(parent: AdapterView<*>,
                             view: View,
                             position: Int,
                             id: Long) {
        playTrackAt(position)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                openSearch()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        listAdapter.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A pending restored state takes precedence over the list's current one. Otherwise the
        // list view's own state is saved under the same key that onCreate reads.
        outState.putParcelable("list_view_state",
                listViewState ?: listView.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
        super.onServiceConnected(name, binder)
        MediaUtils.refreshPlaybackTab(this, R.id.tab_menu)
    }

    /**
     * Collection starts only here, so without this callback no tracks load and the permission view
     * stays visible.
     */
    override fun onPermissionGranted() {
        super.onPermissionGranted()
        permissionView.visibility = View.GONE
        observeTracks()
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        val menuInfo = item.menuInfo as AdapterView.AdapterContextMenuInfo
        val position = menuInfo.position
        val track = listAdapter.getItem(position)
        return when (item.itemId) {
            R.id.action_add_to_playlist -> {
                addToPlaylist(track)
                true
            }
            R.id.action_delete -> {
                showDeleteConfirmation(track)
                true
            }
            R.id.action_play -> {
                playTrack(track)
                true
            }
            R.id.action_set_ringtone -> {
                setAsRingtone(track)
                true
            }
            else -> {
                super.onContextItemSelected(item)
            }
        }
    }

    private fun addToPlaylist(track: MediaItem) {
        val tracks = listOf(track)
        // The dialog fragment takes a list of tracks, so the single track is wrapped in a
        // one-element list.
        MediaArgumentsKt.newTracksFragment(AddToPlaylistDialogFragment.Companion, tracks)
                .show(supportFragmentManager, "add_to_playlist")
    }

    private fun showDeleteConfirmation(track: MediaItem) {
        val rawTitle = track.mediaMetadata.title
        val name = MediaUtils.trackOrUnknown(this, rawTitle?.toString())
        val message = getString(R.string.message_media_delete_track_file, name)
        // The track is deleted only from the positive button. Cancel does nothing.
        val dialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.action_delete) { _, _ ->
                    deleteTrack(track)
                }
                .setNegativeButton(android.R.string.cancel) { dialog, which ->}
                .create()
        dialog.show()
    }

    private fun openPlayer() {
        val playbackIntent =
                MediaUtils.createPlaybackIntent(this)
        startActivity(playbackIntent)
    }

    private fun openSearch() {
        val intent = Intent(this, SearchActivity::class.java)
        startActivity(intent)
    }

    private fun openWriteSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                .setData(Uri.parse("package:$packageName"))
        IntentLauncher.launch(this, intent)
    }

    private fun showDeletedMessage(track: MediaItem) {
        val rawTitle = track.mediaMetadata.title
        val name = MediaUtils.trackOrUnknown(this, rawTitle?.toString())
        val message = getString(R.string.message_media_deleted, name)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun showTracks(index: AlphabeticIndex<MediaItem>) {
        // An index with zero records shows the empty view and hides the list. Any other count does
        // the reverse.
        val noMedia = index.recordCount == 0
        emptyView.visibility = if (noMedia) View.VISIBLE else View.GONE
        listView.visibility = if (noMedia) View.GONE else View.VISIBLE
        // The block passed to updateIndex restores the saved position. Clearing the state
        // afterward means later index updates, such as after a deletion, do not jump back to the
        // old scroll position.
        listAdapter.updateIndex(index) {
            listViewState?.let {
                listView.onRestoreInstanceState(it)
            }
            listViewState = null
        }
    }

    private fun showRingtoneSet(track: MediaItem) {
        val rawTitle = track.mediaMetadata.title
        val name = MediaUtils.trackOrUnknown(this, rawTitle?.toString())
        val message = getString(R.string.message_media_ringtone_set, name)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun showWriteSettingsRequest() {
        val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.title_system_write_settings_request)
                .setMessage(R.string.message_system_write_settings_request)
                .setPositiveButton(R.string.positive_system_write_settings_request) { _, _ ->
                    openWriteSettings()
                }
                .setNegativeButton(R.string.negative_system_write_settings_request) { dialog, which ->
                }
                .create()
        dialog.show()
    }

    private fun setAsRingtone(track: MediaItem) {
        // Setting a ringtone requires the write-settings permission. Without it the user only sees
        // the request dialog, and must pick the action again after granting the permission.
        val canWrite = Settings.System.canWrite(this)
        if (canWrite) {
            viewModel.setAsRingtone(track) { result ->
                when (result) {
                    is SuccessResult -> showRingtoneSet(track)
                    is OperationFailure -> logRingtoneError(result.error)
                }
            }
        } else {
            showWriteSettingsRequest()
        }
    }

    private fun observeTracks() {
        // launchWhenStarted pauses collection while the activity is stopped. collectLatest drops
        // work on an older state as soon as a newer one arrives.
        lifecycleScope.launchWhenStarted {
            viewModel.indexFlow.collectLatest { state ->
                when (state) {
                    is LoadState.Loading -> showLoading()
                    is LoadState.Success -> showTracks(state.data)
                    is LoadState.Failure -> logTracksLoadError(state)
                }
            }
        }
    }

    /**
     * The Loading state changes nothing on screen, so the previous views stay as they are.
     */
    private fun showLoading() {
    }

    private fun handleError(e: Throwable) {
        // Only deletion failures pass through handleRecoverableError. Failures from play, position
        // and ringtone actions are just logged.
        handleRecoverableError(e, { this }, { Logger.e(e) },
                { Logger.e(e) })
    }

    private fun logTracksLoadError(state: LoadState.Failure) {
        val exception = state.error
        Logger.e(exception)
    }

    private fun logPlayError(exception: Throwable) {
        Logger.e(exception)
    }

    private fun logPositionError(exception: Throwable) {
        Logger.e(exception)
    }

    private fun logRingtoneError(exception: Throwable) {
        Logger.e(exception)
    }

    private fun openPlayerAfterPlay() {
        openPlayer()
    }

    private fun openPlayerAfterPosition() {
        openPlayer()
    }

    private fun playTrack(track: MediaItem) {
        // On success the player screen opens. On failure nothing is shown to the user.
        viewModel.playTrack(track) { result ->
            when (result) {
                is SuccessResult -> openPlayerAfterPlay()
                is OperationFailure -> logPlayError(result.error)
            }
        }
    }

    private fun playTrackAt(position: Int) {
        // The clicked row's position is passed unchanged to playFrom, so the view model's track
        // order must match the adapter's row order.
        viewModel.playFrom(position) { result ->
            when (result) {
                is SuccessResult -> openPlayerAfterPosition()
                is OperationFailure -> logPositionError(result.error)
            }
        }
    }

    private fun deleteTrack(track: MediaItem) {
        // On success only a toast is shown here, and the list itself is not refreshed by this
        // callback.
        viewModel.deleteTrack(track) { result ->
            when (result) {
                is SuccessResult -> showDeletedMessage(track)
                is OperationFailure -> handleError(result.error)
            }
        }
    }
}
