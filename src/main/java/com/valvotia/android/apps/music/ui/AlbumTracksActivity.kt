/*
 * Shows the tracks of one album that arrives in the launching Intent, and lets the user play, add
 * to a playlist, set as ringtone or delete each track. onCreate reads the album and builds the
 * views with only the permission view showing. It also registers a receiver that repaints rows on
 * a metadata-changed broadcast. Only when the media service connects does onServiceConnected hide
 * the permission view, fill in the artwork and artist, and start collecting the view model's track
 * state, which switches between the empty view and the list. Track actions go through the view
 * model with result callbacks that show a toast, open playback or log the error.
 */
package com.valvotia.android.apps.music.ui

import android.annotation.SuppressLint
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.provider.Settings
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import app.album.AlbumTracksAdapter
import app.album.AlbumViewModel
import app.ui.AppBaseMediaActivity
import app.main.GlideHelper
import app.media.IntentLauncher
import app.media.MediaUtils
import app.media.handleRecoverableError
import app.recovery.LoadState
import app.recovery.OperationFailure
import app.recovery.SuccessResult
import app.recovery.ViewModelFactoriesKt.createViewModelFactory
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.collectLatest
import logging.Logger

@SuppressLint("UnsafeOptInUsageError")
class AlbumTracksActivity : AppBaseMediaActivity(), AdapterView.OnItemClickListener {
    /**
     * Assigned once in onCreate. The viewModel factory reads it, so viewModel must not be touched
     * before onCreate has set album.
     */
    private lateinit var album: MediaItem
    private lateinit var permissionView: View
    private lateinit var emptyView: View
    private lateinit var listView: ListView
    private lateinit var listAdapter: AlbumTracksAdapter
    /**
     * Scroll state taken from a saved instance. It is held until the first track list reaches the
     * adapter, then cleared, so later list updates keep the user's current position.
     */
    private var listViewState: Parcelable? = null

    /**
     * The factory lambda runs only on first access to viewModel. That happens in observeMediaState
     * or in a track action, both after onCreate has assigned album.
     */
    private val viewModel by viewModels<AlbumViewModel> {
        val application = applicationContext as Application
        createViewModelFactory {
            AlbumViewModel(application, album)
        }
    }

    /**
     * Repaints the rows from the adapter's current data. The list itself is replaced only through
     * updateTrackList.
     */
    private val mediaChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            listAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra yields a null bundle and ends in the IllegalArgumentException, so the
        // activity fails at start rather than when album is first read.
        val albumBundle = intent.getParcelableExtra<Bundle>(EXTRA_ALBUM)
        album = albumBundle?.let { MediaItem.fromBundle(it) }
            ?: throw IllegalArgumentException("No album found in Intent's extras")

        title = MediaUtils.albumOrUnknown(this, album.mediaMetadata.title?.toString())

        setContentView(R.layout.activity_media_track_list_in_album)

        permissionView = findViewById(R.id.permission)
        // The list and empty view stay hidden until updateTrackList decides which one to show for
        // the loaded tracks.
        permissionView.visibility = View.VISIBLE
        emptyView = findViewById(android.R.id.empty)
        emptyView.visibility = View.GONE
        listView = findViewById(android.R.id.list)
        listView.visibility = View.GONE

        listAdapter = AlbumTracksAdapter(this, album, lifecycleScope)
        listView.adapter = listAdapter
        listView.onItemClickListener = this
        // Long presses on listView reach onCreateContextMenu with an AdapterContextMenuInfo whose
        // position indexes listAdapter.
        registerForContextMenu(listView)

        val filter = IntentFilter().apply {
            addAction("com.valvotia.android.apps.music.metachanged")
        }
        // The receiver stays registered from onCreate to onDestroy, so broadcasts are handled even
        // while the activity is stopped.
        registerReceiver(mediaChangedReceiver, filter)

        // The state is only stored here, because the list has no rows yet. updateTrackList applies
        // it once tracks arrive.
        savedInstanceState?.let {
            listViewState = it.getParcelable(KEY_LIST_VIEW_STATE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        MediaUtils.unregisterQuietly(this, mediaChangedReceiver)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        menuInflater.inflate(R.menu.popup_track, menu)

        // The cast holds because listView is the only view registered for a context menu.
        val adapterMenuInfo = menuInfo as AdapterView.AdapterContextMenuInfo
        val track = listAdapter.getItem(adapterMenuInfo.position)
        menu.setHeaderTitle(MediaUtils.trackOrUnknown(this, track.mediaMetadata.title?.toString()))
    }

    override fun onContextItemSelected(menuItem: MenuItem): Boolean {
        // The track is looked up again from the item's menuInfo rather than kept from
        // onCreateContextMenu. Both methods therefore use the same row position.
        val adapterMenuInfo = menuItem.menuInfo as AdapterView.AdapterContextMenuInfo
        val track = listAdapter.getItem(adapterMenuInfo.position)

        return when (menuItem.itemId) {
            R.id.action_play -> {
                playTrack(track)
                true
            }
            R.id.action_add_to_playlist -> {
                showAddToPlaylistDialog(track)
                true
            }
            R.id.action_set_ringtone -> {
                setRingtone(track)
                true
            }
            R.id.action_delete -> {
                showDeleteConfirmation(track)
                true
            }
            else -> super.onContextItemSelected(menuItem)
        }
    }

    override fun onResume() {
        super.onResume()

        // Repaints rows each time the activity returns to the foreground, on top of the
        // broadcast-driven refresh.
        listAdapter.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // If a restored state has not yet been applied, that state is saved instead of the live
        // list's. For example, rotating twice before the tracks load keeps the first scroll
        // position rather than saving the state of an empty list.
        outState.putParcelable(KEY_LIST_VIEW_STATE, listViewState ?: listView.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
        super.onServiceConnected(name, binder)

        // Permission view is hidden once the service is bound; the list or empty view appears
        // later from the track state.
        permissionView.visibility = View.GONE

        val artworkView: ImageView = findViewById(R.id.media_artwork)
        // The same theme drawable serves as placeholder and error image, so the thumbnail shows
        // both while artwork loads and when loading fails.
        val defaultArtworkResId =
            MediaUtils.resolveThemeResource(this, R.attr.mediaArtworkThumbnailDrawable)
        GlideHelper.withActivity(this)
            .loadFromUri(album.mediaMetadata.artworkUri)
            .placeholder(defaultArtworkResId)
            .error(defaultArtworkResId)
            .into(artworkView)

        val artistView: TextView = findViewById(R.id.media_album_artist)
        artistView.text = MediaUtils.artistOrUnknown(this, album.mediaMetadata.artist?.toString())

        // Track loading starts only after the service connection, not in onCreate.
        observeMediaState()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        playTrackAt(position)
    }

    private fun observeMediaState() {
        // launchWhenStarted suspends collection while the activity is below STARTED. collectLatest
        // abandons handling of a state when a newer one arrives.
        lifecycleScope.launchWhenStarted {
            viewModel.tracks.collectLatest { state ->
                when (state) {
                    is LoadState.Loading -> onLoadingStarted(this@AlbumTracksActivity)
                    is LoadState.Success -> onTracksLoaded(this@AlbumTracksActivity, state.data)
                    is LoadState.Failure -> onTracksLoadFailed(this@AlbumTracksActivity, state)
                }
            }
        }
    }

    /**
     * The track is deleted only from the positive button; cancelling leaves it untouched.
     */
    private fun showDeleteConfirmation(track: MediaItem) {
        val trackTitle = MediaUtils.trackOrUnknown(this, track.mediaMetadata.title?.toString())
        val message = getString(R.string.message_media_delete_track_file, trackTitle)
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.action_delete) { dialog, which ->
                onDeleteConfirmed(track)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, which ->
                onDeleteCancelled()
            }
            .create()
            .show()
    }

    /**
     * The activity is passed as a lambda. Unmodifiable and unknown errors are logged, and other
     * cases are left to handleRecoverableError.
     */
    private fun showError(error: Throwable) {
        handleRecoverableError(
            error,
            activity = { this@AlbumTracksActivity },
            onUnmodifiable = { Logger.log(error) },
            onUnknown = { Logger.log(error) },
        )
    }

    private fun showAddToPlaylistDialog(track: MediaItem) {
        // Wraps the single track in a one-element list for the dialog, shown under the tag
        // "add_to_playlist".
        MediaArgumentsKt.newTracksFragment(AddToPlaylistDialogFragment.Companion, listOf(track))
            .show(supportFragmentManager, "add_to_playlist")
    }

    private fun onLoadingStarted(activity: AlbumTracksActivity) {
        activity.onLoadingFinished()
    }

    private fun onTracksLoaded(activity: AlbumTracksActivity, tracks: List<MediaItem>) {
        activity.updateTrackList(tracks)
    }

    private fun onTracksLoadFailed(activity: AlbumTracksActivity, state: LoadState.Failure) {
        activity.logTracksLoadFailure(state)
    }

    private fun onLoadingFinished() {
    }

    /**
     * Visibility is chosen from the list size. An empty list shows emptyView and hides the list; a
     * 12-track list shows the list and hides emptyView.
     */
    private fun updateTrackList(tracks: List<MediaItem>) {
        val isEmpty = tracks.isEmpty()
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        listView.visibility = if (isEmpty) View.GONE else View.VISIBLE

        // The lambda given to updateTracks restores the pending scroll state and clears it.
        // Because of the clear, only the first list after a restore moves the scroll position.
        listAdapter.updateTracks(tracks) {
            listViewState?.let {
                listView.onRestoreInstanceState(it)
            }
            listViewState = null
        }
    }

    private fun onRingtoneSet(activity: AlbumTracksActivity, track: MediaItem) {
        activity.showRingtoneSetToast(track)
    }

    private fun onSetRingtoneFailed(activity: AlbumTracksActivity, error: Throwable) {
        activity.logRingtoneError(error)
    }

    private fun onPlayAtFailed(activity: AlbumTracksActivity, error: Throwable) {
        activity.logPlayAtError(error)
    }

    private fun onDeleteConfirmed(track: MediaItem) {
        deleteTrack(track)
    }

    private fun onDeleteCancelled() {
    }

    private fun onTrackDeleted(activity: AlbumTracksActivity, track: MediaItem) {
        activity.showTrackDeletedToast(track)
    }

    private fun showTrackDeletedToast(track: MediaItem) {
        val trackTitle = MediaUtils.trackOrUnknown(this, track.mediaMetadata.title?.toString())
        Toast.makeText(this, getString(R.string.message_media_deleted, trackTitle), Toast.LENGTH_SHORT).show()
    }

    private fun onDeleteFailed(activity: AlbumTracksActivity, error: Throwable) {
        activity.showError(error)
    }

    private fun deleteTrack(track: MediaItem) {
        // On success a toast names the deleted track. On failure the error goes to showError
        // rather than only to the log.
        viewModel.removeTrack(track) { result ->
            when (result) {
                is SuccessResult -> onTrackDeleted(this, track)
                is OperationFailure -> onDeleteFailed(this, result.error)
            }
        }
    }

    private fun setRingtone(track: MediaItem) {
        // Writing the ringtone needs the special WRITE_SETTINGS access, which the user grants on a
        // system screen rather than through a runtime permission dialog. Without it, the method
        // only shows the request dialog and returns, so the user has to choose the action again
        // after granting access.
        if (!Settings.System.canWrite(this)) {
            showWriteSettingsDialog()
            return
        }

        viewModel.setAsRingtone(track) { result ->
            when (result) {
                is SuccessResult -> onRingtoneSet(this, track)
                is OperationFailure -> onSetRingtoneFailed(this, result.error)
            }
        }
    }

    private fun showWriteSettingsDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.title_system_write_settings_request)
            .setMessage(R.string.message_system_write_settings_request)
            .setPositiveButton(R.string.positive_system_write_settings_request) { dialog, which ->
                onWriteSettingsConfirmed()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, which ->
                onWriteSettingsCancelled()
            }
            .create()
            .show()
    }

    private fun onWriteSettingsConfirmed() {
        openWriteSettings()
    }

    private fun onWriteSettingsCancelled() {
    }

    private fun playTrack(track: MediaItem) {
        // Enqueues only this one track. On success the playback screen opens.
        viewModel.enqueueTrack(track) { result ->
            when (result) {
                is SuccessResult -> onPlaySucceeded(this)
                is OperationFailure -> onPlayFailed(this, result.error)
            }
        }
    }

    private fun playTrackAt(position: Int) {
        // Passes the tapped row's position to enqueueAllAt. For example, tapping the third row
        // gives 2. On success the playback screen opens.
        viewModel.enqueueAllAt(position) { result ->
            when (result) {
                is SuccessResult -> onPlayRequestedSuccess(this)
                is OperationFailure -> onPlayAtFailed(this, result.error)
            }
        }
    }

    private fun onPlaySucceeded(activity: AlbumTracksActivity) {
        activity.openPlaybackAfterPlayTrack()
    }

    private fun onPlayFailed(activity: AlbumTracksActivity, error: Throwable) {
        activity.logPlayError(error)
    }

    private fun onPlayRequestedSuccess(activity: AlbumTracksActivity) {
        activity.openPlaybackAfterSuccess()
    }

    private fun showRingtoneSetToast(track: MediaItem) {
        val trackTitle = MediaUtils.trackOrUnknown(this, track.mediaMetadata.title?.toString())
        Toast.makeText(this, getString(R.string.message_media_ringtone_set, trackTitle), Toast.LENGTH_SHORT).show()
    }

    private fun logTracksLoadFailure(state: LoadState.Failure) {
        Logger.log(state.error)
    }

    private fun logPlayAtError(error: Throwable) {
        Logger.log(error)
    }

    private fun logPlayError(error: Throwable) {
        Logger.log(error)
    }

    private fun logRingtoneError(error: Throwable) {
        Logger.log(error)
    }

    private fun openWriteSettings() {
        // The "package:" URI points the write-settings screen at this app's own toggle instead of
        // a list of all apps.
        val intent = Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
            .setData(Uri.parse("package:$packageName"))
        IntentLauncher.launch(this, intent)
    }

    private fun openMediaPlayback() {
        // The playback screen is started on top of this activity, so Back returns to the album.
        val intent = MediaUtils.createPlaybackIntent(this)
        startActivity(intent)
    }

    private fun openPlaybackAfterSuccess() {
        openMediaPlayback()
    }

    private fun openPlaybackAfterPlayTrack() {
        openMediaPlayback()
    }

    companion object {
        /**
         * Callers must put a Bundle that MediaItem.fromBundle can read. Any other value
         * makes onCreate throw.
         */
        const val EXTRA_ALBUM = "album"

        /**
         * Bundle key under which onSaveInstanceState stores the list's scroll state and onCreate
         * reads it back.
         */
        private const val KEY_LIST_VIEW_STATE = "list_view_state"
    }
}
