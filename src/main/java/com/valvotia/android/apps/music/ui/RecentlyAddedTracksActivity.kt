/*
 * Shows the recently added tracks in a list and passes the user's actions on them to
 * TrackViewModel. The list stays hidden behind a permission view until onPermissionGranted starts
 * collecting tracksFlow. After that, each Success state switches between the empty view and the
 * list and fills the adapter. Tapping a row plays from that position. The context menu can play a
 * track, delete it after confirmation, add it to a playlist or set it as the ringtone, and each
 * view-model call reports back through a SuccessResult or OperationFailure callback. The scroll
 * state saved in the Bundle waits in listViewState until the first list update restores it.
 */
package com.valvotia.android.apps.music.ui

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.album.RecentlyAddedTracksAdapter
import app.album.TrackViewModel
import app.recovery.LoadState
import app.recovery.OperationFailure
import app.recovery.SuccessResult
import androidx.media3.common.MediaItem
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.collectLatest
import app.ui.AppBaseMediaActivity
import logging.Logger
import app.media.IntentLauncher
import app.media.MediaUtils
import app.media.handleRecoverableError

class RecentlyAddedTracksActivity : AppBaseMediaActivity(), AdapterView.OnItemClickListener {
    private val viewModel by viewModels<TrackViewModel>()
    /**
     * Scroll state waiting to be restored. It is set from the saved Bundle in onCreate and cleared
     * after the first adapter update, so it is applied only once.
     */
    private var listViewState: Parcelable? = null
    private lateinit var listAdapter: RecentlyAddedTracksAdapter
    private lateinit var listView // android.R.id.list
            : ListView

    private lateinit var permissionView: View
    private lateinit var emptyView // android.R.id.empty
            : View
    /**
     * A broadcast matching the filter built in onCreate only redraws the rows already in the
     * adapter; it does not ask the view model for new data.
     */
    private val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            listAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The track is deleted only from the positive button; the cancel button's empty lambda just
     * lets the dialog close. A missing title falls back through trackOrUnknown.
     */
    private fun showDeleteConfirmation(track: MediaItem) {
        val message = getString(
            R.string.message_media_delete_track_file,
            MediaUtils.trackOrUnknown(
                this,
                track.mediaMetadata.title?.toString()
            )
        )
        val builder = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.action_delete) { dialog, which -> deleteTrack(track) }
            .setNegativeButton(android.R.string.cancel) { dialog, which -> }
        builder.create().show()
    }

    private fun openMediaPlayback() {
        val playbackIntent = MediaUtils.createPlaybackIntent(this)
        startActivity(playbackIntent)
    }

    /**
     * The "package:" URI opens the write-settings screen for this app's own entry.
     */
    private fun openWriteSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            .setData(Uri.parse("package:" + packageName))
        IntentLauncher.launch(this, intent)
    }

    private fun showTrackDeletedToast(track: MediaItem) {
        val message = getString(
            R.string.message_media_deleted,
            MediaUtils.trackOrUnknown(
                this,
                track.mediaMetadata.title?.toString()
            )
        )
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Passes the failure to the shared handleRecoverableError, with this activity as the context
     * supplier and logging in both remaining callbacks.
     */
    private fun handleDeleteError(throwable: Throwable) {
        handleRecoverableError(
            throwable,
            { this@RecentlyAddedTracksActivity },
            { Logger.error(throwable) },
            { Logger.error(throwable) }
        )
    }

    /**
     * The two views switch together: with 0 tracks emptyView is VISIBLE and listView is GONE, and
     * with 3 tracks it is the other way round.
     */
    private fun updateTrackList(tracks: List<MediaItem>) {
        val isEmpty = tracks.isEmpty()
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        listView.visibility = if (isEmpty) View.GONE else View.VISIBLE
        listAdapter.updateTracks(tracks) {
            // The saved scroll state is restored in the block given to updateTracks, then nulled
            // so later updates never jump back to the old position.
            if (listViewState != null) {
                listView.onRestoreInstanceState(listViewState)
            }
            listViewState = null
        }
    }

    private fun handleTrackError(failure: LoadState.Failure) {
        Logger.error(failure.error)
    }

    private fun showRingtoneSetToast(track: MediaItem) {
        Toast.makeText(
            this,
            getString(R.string.message_media_ringtone_set, track.mediaMetadata.title),
            Toast.LENGTH_SHORT
        )
            .show()
    }

    private fun handleRingtoneError(throwable: Throwable) {
        Logger.error(throwable)
    }

    private fun showWriteSettingsRequest() {
        AlertDialog.Builder(this)
            .setTitle(R.string.title_system_write_settings_request)
            .setMessage(R.string.message_system_write_settings_request)
            .setPositiveButton(R.string.positive_system_write_settings_request) { dialog, which -> openWriteSettings() }
            .setNegativeButton(R.string.negative_system_write_settings_request) { dialog, which -> }
            .create().show()
    }

    /**
     * Setting a ringtone needs the WRITE_SETTINGS grant, so canWrite is checked first. Without the
     * grant the user gets a prompt instead, and the track is not kept, so it has to be chosen
     * again after granting.
     */
    private fun setAsRingtone(selectedTrack: MediaItem) {
        if (Settings.System.canWrite(this)) {
            viewModel.setAsRingtone(selectedTrack) { result ->
                when (result) {
                    is SuccessResult -> showRingtoneSetToast(selectedTrack)
                    is OperationFailure -> handleRingtoneError(result.error)
                }
            }
        } else {
            showWriteSettingsRequest()
        }
    }

    private fun onPlayTrackSucceeded() {
        openMediaPlayback()
    }

    private fun handlePlayError(throwable: Throwable) {
        Logger.error(throwable)
    }

    /**
     * Enqueues only the chosen track, from the context menu. This differs from playTrackAt, which
     * plays from a list position. Both open the playback screen on success.
     */
    private fun playTrack(track: MediaItem) {
        viewModel.enqueueTrack(track) { result ->
            when (result) {
                is SuccessResult -> onPlayTrackSucceeded()
                is OperationFailure -> handlePlayError(result.error)
            }
        }
    }

    private fun onPlayPositionSucceeded() {
        openMediaPlayback()
    }

    private fun handlePlaybackError(throwable: Throwable) {
        Logger.error(throwable)
    }

    /**
     * position is the tapped row's index in the adapter, passed unchanged from onItemClick.
     */
    private fun playTrackAt(position: Int) {
        viewModel.playFrom(position) { result ->
            when (result) {
                is SuccessResult -> onPlayPositionSucceeded()
                is OperationFailure -> handlePlaybackError(result.error)
            }
        }
    }

    private fun showAddToPlaylistDialog(track: MediaItem) {
        // The tag names this dialog within supportFragmentManager.
        MediaArgumentsKt.newTracksFragment(AddToPlaylistDialogFragment.Companion, listOf(track))
            .show(supportFragmentManager, ADD_TO_DIALOG_FRAGMENT_TAG)
    }

    private fun deleteTrack(selectedTrack: MediaItem) {
        viewModel.deleteTrack(selectedTrack) { result ->
            when (result) {
                is SuccessResult -> showTrackDeletedToast(selectedTrack)
                is OperationFailure -> handleDeleteError(result.error)
            }
        }
    }

    /**
     * Observe tracks data
     */
    private fun observeTracks() {
        // With launchWhenStarted, collection pauses while the activity is below STARTED.
        // collectLatest drops the handling of an older state when a newer one arrives.
        lifecycleScope.launchWhenStarted {
            viewModel.tracksFlow.collectLatest { state ->
                when (state) {
                    is LoadState.Loading -> onTracksLoading()
                    is LoadState.Success -> updateTrackList(state.data)
                    is LoadState.Failure -> handleTrackError(state)
                }
            }
        }
    }

    private fun onTracksLoading() {
    }

    /**
     * The list is observed only after permission is granted; until then onCreate leaves only the
     * permission view visible.
     */
    override fun onPermissionGranted() {
        super.onPermissionGranted()
        permissionView.visibility = View.GONE
        observeTracks()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.playlist_recently_added)
        setContentView(R.layout.activity_media_track_list_in_recently_added)
        permissionView = findViewById(R.id.permission)
        // Initial layout: only the permission view shows, and the empty view and list stay GONE
        // until the first Success state.
        permissionView.visibility = View.VISIBLE
        emptyView = findViewById(android.R.id.empty)
        emptyView.visibility = View.GONE
        listView = findViewById(android.R.id.list)
        listView.visibility = View.GONE
        listAdapter = RecentlyAddedTracksAdapter(this, lifecycleScope)
        listView.adapter = listAdapter
        listView.onItemClickListener = this
        registerForContextMenu(listView)
        // This registration is paired with unregistering the receiver in onDestroy.
        val filter = IntentFilter()
        filter.addAction("com.valvotia.android.apps.music.metachanged")
        registerReceiver(refreshReceiver, filter)
        // Held here rather than applied at once, because the adapter has no rows yet.
        if (savedInstanceState != null) {
            listViewState = savedInstanceState.getParcelable(INSTANCE_STATE_LIST_VIEW)
        }
    }

    override fun onItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {
        playTrackAt(position)
    }

    override fun onResume() {
        super.onResume()
        listAdapter.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // If the pending state was never applied (for example, no Success state has arrived yet),
        // it is saved again instead of the empty list's state, so the position survives another
        // recreation.
        outState.putParcelable(INSTANCE_STATE_LIST_VIEW, listViewState ?: listView.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the receiver registered in onCreate.
        MediaUtils.unregisterQuietly(this, refreshReceiver)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        menu.let {
            val inflater = menuInflater
            inflater.inflate(R.menu.popup_track, it)
            // Set the context menu header
            val selectedItemPosition =
                (menuInfo as AdapterView.AdapterContextMenuInfo).position
            val track = listAdapter.getItem(selectedItemPosition)
            it.setHeaderTitle(MediaUtils.trackOrUnknown(this, track.mediaMetadata.title?.toString()))
        }

    }

    override fun onContextItemSelected(menuItem: MenuItem): Boolean {
        // This menuInfo comes from the same long-pressed row that onCreateContextMenu used for the
        // header.
        val menuInfo = menuItem.menuInfo as AdapterView.AdapterContextMenuInfo
        val selectedItemPosition = menuInfo.position
        val track = listAdapter.getItem(selectedItemPosition)
        // Each handled menu id returns true to consume the click; any other id falls through to
        // the superclass.
        when (menuItem.itemId) {
            R.id.action_play -> {
                playTrack(track)
                return true
            }
            R.id.action_delete -> {
                showDeleteConfirmation(track)
                return true
            }
            R.id.action_add_to_playlist -> {
                showAddToPlaylistDialog(track)
                return true
            }
            R.id.action_set_ringtone -> {
                setAsRingtone(track)
                return true
            }
        }
        return super.onContextItemSelected(menuItem)
    }

    companion object {
        /**
         * Bundle key for the list's scroll state, used both in onCreate and in
         * onSaveInstanceState.
         */
        private const val INSTANCE_STATE_LIST_VIEW = "list_view_state"
        private const val ADD_TO_DIALOG_FRAGMENT_TAG = "add_to_dialog"
    }
}
