/*
 * Shows the tracks of one playlist, handed over as a MediaItem bundle in the launching intent, and
 * lets the user reorder, remove, play, delete or set tracks as a ringtone. Track loading does not
 * start in onCreate. It starts only once the base activity calls onPermissionGranted, which begins
 * collecting the view model's track flow into the drag-sort list adapter. Every user action goes
 * through a PlaylistTrackViewModel method with a result callback. Success either does nothing,
 * shows a toast or opens the playback screen. Failures are logged, except delete failures, which
 * go to handleRecoverableError.
 */
package com.valvotia.android.apps.music.ui

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import app.album.PlaylistTracksAdapter
import app.album.PlaylistTrackViewModel
import app.ui.AppBaseMediaActivity
import com.mobeta.android.dslv.DragSortListView
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.collectLatest
import logging.Logger
import app.recovery.LoadState
import app.recovery.OperationFailure
import app.recovery.SuccessResult
import app.recovery.ViewModelFactoriesKt.createViewModelFactory
import app.media.MediaUtils.createPlaybackIntent
import app.media.handleRecoverableError
import app.media.IntentLauncher
import app.media.MediaUtils.trackOrUnknown

/**
 * Activity holding the list views and bridging list, context-menu and drag-sort events to the view
 * model.
 */
@SuppressLint("UnsafeOptInUsageError")
class PlaylistTracksActivity : AppBaseMediaActivity(), AdapterView.OnItemClickListener {
    /**
     * Set in onCreate before anything reads viewModel, because the view model factory captures
     * this property.
     */
    private lateinit var playlist: MediaItem

    private lateinit var permissionView: View
    private lateinit var emptyView: View
    private lateinit var listView: DragSortListView

    private lateinit var listAdapter: PlaylistTracksAdapter
    /**
     * Created lazily on first access, which is inside observePlaylist, so playlist is set by then.
     * Reading it before onCreate assigns playlist would throw UninitializedPropertyAccessException
     * from the factory.
     */
    private val viewModel by viewModels<PlaylistTrackViewModel>(
        factoryProducer = {
            val application = applicationContext as Application
            createViewModelFactory {
                PlaylistTrackViewModel(
                    application,
                    playlist
                )
            }
        }
    )
    /**
     * List scroll state restored from a saved bundle and held until the first track list has been
     * submitted. After that it is null.
     */
    private var listViewState: Parcelable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing or unreadable extra makes the activity fail at once, since every later step
        // needs the playlist.
        val playlist =
            intent.getParcelableExtra<Bundle>("playlist")?.let { MediaItem.fromBundle(it) }
                ?: throw IllegalArgumentException("No playlist found in Intent's extras")
        this.playlist = playlist

        title = playlist.mediaMetadata.title
        setContentView(R.layout.activity_media_track_list_in_playlist)

        permissionView = findViewById(R.id.permission)
        // Initial state is permission view only. The list and empty views stay hidden until a
        // successful load chooses one of them.
        permissionView.visibility = View.VISIBLE

        emptyView = findViewById(android.R.id.empty)
        emptyView.visibility = View.GONE

        listView = findViewById(android.R.id.list)
        listView.visibility = View.GONE

        // The two method references are the callbacks the adapter invokes for drag-sort moves and
        // removals.
        listAdapter =
            PlaylistTracksAdapter(this, lifecycleScope, ::movePlaylistTrack, ::removePlaylistTrack)
        listView.adapter = listAdapter
        listView.onItemClickListener = this
        registerForContextMenu(listView)

        // Only kept here, not applied, because the adapter has no rows yet. It is applied in
        // observePlaylist after the first submit.
        savedInstanceState?.let { state ->
            listViewState = state.getParcelable(KEY_LIST_VIEW_STATE)
        }
    }

    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo
    ) {
        menuInflater.inflate(R.menu.popup_playlist_track, menu)

        // The list registered for the context menu is an AdapterView, so menuInfo carries the
        // long-pressed row position.
        val position = (menuInfo as AdapterView.AdapterContextMenuInfo).position
        val title = listAdapter.getItem(position).mediaMetadata.title
        // trackOrUnknown supplies a fallback header when the title is missing.
        menu.setHeaderTitle(trackOrUnknown(this, title?.toString()))
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
        val position = info.position
        val track = listAdapter.getItem(position)

        // Remove works by position within the playlist. All other actions work on the MediaItem
        // itself.
        return when (item.itemId) {
            R.id.action_add_to_playlist -> {
                showAddToPlaylistDialog(track)
                true
            }

            R.id.action_set_ringtone -> {
                setRingtone(track)
                true
            }

            R.id.action_delete -> {
                showDeleteDialog(track)
                true
            }

            R.id.action_play -> {
                playTrack(track)
                true
            }

            R.id.action_remove_from_playlist -> {
                removePlaylistTrack(position)
                true
            }

            else -> super.onContextItemSelected(item)
        }
    }

    // The permission view stays visible until the base activity reports the permission as granted.
    override fun onPermissionGranted() {
        // Calls observePlaylist on each call. Nothing here guards against a second call.
        super.onPermissionGranted()
        permissionView.visibility = View.GONE
        observePlaylist()
    }

    override fun onResume() {
        super.onResume()
        // Makes the list rebind every row whenever the activity resumes.
        listAdapter.notifyDataSetChanged()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        playTrackAt(position)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the still-pending restore state if data never arrived, so a second recreation
        // before loading does not lose the scroll position. Otherwise it saves the list's current
        // state.
        outState.putParcelable(KEY_LIST_VIEW_STATE, listViewState ?: listView.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    private fun observePlaylist() {
        // launchWhenStarted suspends collection while the activity is below STARTED. collectLatest
        // cancels handling of a state if a newer one arrives.
        lifecycleScope.launchWhenStarted {
            viewModel.tracks.collectLatest { state ->
                when (state) {
                    is LoadState.Loading -> {
                    }

                    is LoadState.Success -> {
                        val tracks = state.data
                        val empty = tracks.isEmpty()
                        // Exactly one of the empty view and the list is shown. For example, zero
                        // tracks shows emptyView and hides listView.
                        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
                        listView.visibility = if (empty) View.GONE else View.VISIBLE

                        // The completion lambda restores the saved scroll position only after the
                        // rows exist, then clears it so later updates keep the user's position.
                        listAdapter.submitTracks(tracks) {
                            listViewState?.let(listView::onRestoreInstanceState)
                            listViewState = null
                        }
                    }

                    is LoadState.Failure -> Logger.error(state.error)
                }
            }
        }
    }

    /**
     * Invoked by the adapter after a drag. Success needs no UI work here, and failure is only
     * logged.
     */
    private fun movePlaylistTrack(from: Int, to: Int) {
        viewModel.updateTrackPosition(from, to) { result ->
            when (result) {
                is SuccessResult -> {
                }

                is OperationFailure -> Logger.error(result.error)
            }
        }
    }

    /**
     * Used both by the adapter's remove callback and by the context menu's remove action.
     */
    private fun removePlaylistTrack(position: Int) {
        viewModel.removeTrackAt(position) { result ->
            when (result) {
                is SuccessResult -> {
                }

                is OperationFailure -> Logger.error(result.error)
            }
        }
    }

    private fun setRingtone(track: MediaItem) {
        // Writing the system ringtone requires the WRITE_SETTINGS special permission. Without it
        // the user is sent to grant it and must pick the action again.
        if (!Settings.System.canWrite(this)) {
            showWriteSettingsDialog()
            return
        }

        viewModel.setAsRingtone(track) { result ->
            when (result) {
                is SuccessResult -> showRingtoneToast(track)
                is OperationFailure -> Logger.error(result.error)
            }
        }
    }

    private fun showRingtoneToast(track: MediaItem) {
        val message = getString(R.string.message_media_ringtone_set, track.mediaMetadata.title)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun showWriteSettingsDialog() {
        val dialog = AlertDialog
            .Builder(this)
            .setTitle(R.string.title_system_write_settings_request)
            .setMessage(R.string.message_system_write_settings_request)
            .setPositiveButton(
                R.string.positive_system_write_settings_request
            ) { _, _ ->
                openWriteSettings()
            }
            .setNegativeButton(R.string.negative_system_write_settings_request) { _, _ -> }
            .create()
        dialog.show()
    }

    private fun openWriteSettings() {
        // The package URI opens the write-settings screen for this app specifically.
        IntentLauncher.launch(
            this, Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                .setData(Uri.parse("package:$packageName"))
        )
    }

    /**
     * playTrack passes the MediaItem, while playTrackAt passes a list position. Both open the
     * playback screen on success.
     */
    private fun playTrack(track: MediaItem) {
        viewModel.playTrack(track) { result ->
            when (result) {
                is SuccessResult -> openMediaPlayback()
                is OperationFailure -> Logger.error(result.error)
            }
        }
    }

    private fun playTrackAt(position: Int) {
        viewModel.playFrom(position) { result ->
            when (result) {
                is SuccessResult -> openMediaPlayback()
                is OperationFailure -> Logger.error(result.error)
            }
        }
    }

    private fun openMediaPlayback() {
        val intent = createPlaybackIntent(this)
        startActivity(intent)
    }

    private fun showAddToPlaylistDialog(item: MediaItem) {
        // Opens the add-to-playlist dialog with a one-item list under the tag "add_to_playlist".
        MediaArgumentsKt
            .newTracksFragment(AddToPlaylistDialogFragment.Companion, listOf(item))
            .show(supportFragmentManager, "add_to_playlist")
    }

    /**
     * Deletion needs confirmation. The message names the track file, with the same unknown-title
     * fallback.
     */
    private fun showDeleteDialog(item: MediaItem) {
        val builder = AlertDialog.Builder(this)
            .setMessage(
                resources.getString(
                    R.string.message_media_delete_track_file,
                    trackOrUnknown(this, item.mediaMetadata.title?.toString())
                )
            )
            .setPositiveButton(
                R.string.action_delete
            ) { _, _ ->
                deleteTrack(item)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
        builder.create().show()
    }

    private fun deleteTrack(track: MediaItem) {
        // Unlike the other operations, a failure here is passed to showError instead of only being
        // logged.
        viewModel.deleteTrack(track) { result ->
            when (result) {
                is SuccessResult -> showTrackDeletedToast(track)
                is OperationFailure -> showError(result.error)
            }
        }
    }

    private fun showTrackDeletedToast(track: MediaItem) {
        val message = getString(
            R.string.message_media_deleted,
            trackOrUnknown(this, track.mediaMetadata.title?.toString())
        )
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun showError(e: Throwable) {
        // Passes the error to handleRecoverableError, with this activity for any follow-up UI.
        // Both the unmodifiable and the unknown cases just log the error.
        handleRecoverableError(
            e, activity = { this }, onUnmodifiable = { Logger.error(e) }, onUnknown = { Logger.error(e) }
        )
    }

    private companion object {
        /**
         * Bundle key shared by onCreate, which reads it, and onSaveInstanceState, which writes it.
         */
        const val KEY_LIST_VIEW_STATE = "list_view_state"
    }
}
