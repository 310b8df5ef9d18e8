/*
 * Shows a dialog that adds the tracks, albums or artists passed in its arguments to the queue
 * header row or to a chosen playlist, or opens a create-playlist dialog instead. onCreate reads
 * the arguments into mode and mediaItems, and the lazily built view model is created from those
 * two fields. onCreateDialog builds the list with its header. onShow wires the Create button and
 * starts collecting the playlists state into the adapter. Row clicks call into the view model,
 * whose callbacks show a toast or log the error and then dismiss the dialog. listViewState carries
 * the saved list position across recreation until the first list update applies it.
 */
package com.valvotia.android.apps.music.ui

import android.annotation.SuppressLint
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import app.album.AddMediaViewModel
import app.album.AddMode
import app.album.PlaylistsAdapterForDialog
import app.media.handleRecoverableError
import app.recovery.LoadState
import app.recovery.OperationFailure
import app.recovery.SuccessResult
import app.recovery.ViewModelFactoriesKt.createViewModelFactory
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.collectLatest
import logging.Logger

/**
 * A dialog that is displayed when adding media to a playlist or queue.
 */
@SuppressLint("UnsafeOptInUsageError")
class AddToPlaylistDialogFragment : DialogFragment(),
    DialogInterface.OnShowListener,
    AdapterView.OnItemClickListener,
    View.OnClickListener {
    /**
     * Assigned in onCreate from whichever argument key is present, and read by the view model
     * factory, so it must be set before viewModel is first touched.
     */
    private lateinit var mode: AddMode
    private lateinit var mediaItems: List<MediaItem>

    private lateinit var listAdapter: PlaylistsAdapterForDialog
    private lateinit var listView: ListView
    /**
     * Holds restored list state only until the first adapter update applies it; it is then nulled
     * so later updates keep the current position.
     */
    private var listViewState: Parcelable? = null
    /**
     * The factory runs on first access only, which happens in onShow or a click, after onCreate
     * has filled mode and mediaItems; any earlier access would hit uninitialized lateinit fields.
     */
    private val viewModel by viewModels<AddMediaViewModel> {
        val application = requireContext().applicationContext as Application
        createViewModelFactory {
            AddMediaViewModel(
                application,
                mode,
                mediaItems
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
            ?: throw IllegalArgumentException("Arguments not found")

        // Keys are tested in the order tracks, albums, artists and the first match wins, so a
        // bundle holding both tracks and albums yields AddTracks.
        val items = when {
            arguments.containsKey(ARG_TRACKS) -> {
                mode = AddMode.AddTracks
                arguments.getParcelableArrayList<Bundle>(ARG_TRACKS)
                    ?: throw IllegalArgumentException("No tracks found in the arguments")
            }

            arguments.containsKey(ARG_ALBUMS) -> {
                mode = AddMode.AddAlbums
                arguments.getParcelableArrayList<Bundle>(ARG_ALBUMS)
                    ?: throw IllegalArgumentException("No albums found in the arguments")
            }

            arguments.containsKey(ARG_ARTISTS) -> {
                mode = AddMode.AddArtists
                arguments.getParcelableArrayList<Bundle>(ARG_ARTISTS)
                    ?: throw IllegalStateException("No artists found in the arguments")
            }

            else ->
                throw IllegalArgumentException("No tracks, albums or artists found in the arguments")
        }
        // Each stored Bundle is turned back into a MediaItem, keeping the argument order.
        this.mediaItems = items.map { MediaItem.fromBundle(it) }

        // A saved bundle exists only when the fragment is recreated, so a fresh dialog starts with
        // no pending list state.
        if (savedInstanceState != null) {
            listViewState = savedInstanceState.getParcelable(STATE_LIST_VIEW)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        listAdapter = PlaylistsAdapterForDialog(context)
        // The positive listener is null here because onShow attaches its own click listener to the
        // button once it exists.
        val dialog = AlertDialog.Builder(context)
            .setAdapter(listAdapter, null)
            .setPositiveButton(R.string.action_create, null)
            .setNegativeButton(android.R.string.cancel, ::onCancelClicked)
            .setTitle(R.string.action_media_add_to_playlist)
            .create()
        dialog.setOnShowListener(this)
        listView = dialog.listView
        listView.onItemClickListener = this

        // Inflating with the list as parent but without attaching gives the header
        // list-appropriate layout params; addHeaderView then adds it once.
        val headerView = LayoutInflater.from(context)
            .inflate(android.R.layout.select_dialog_item, listView, false) as TextView
        headerView.setText(R.string.queue)
        // The header takes position 0, so every adapter row is shifted down by headerViewsCount.
        listView.addHeaderView(headerView)

        return dialog
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (position == 0) {
            addAllTracks()
        } else {
            // With one header, a click on position 3 maps to adapter index 2.
            val index = position - listView.headerViewsCount
            val item = listAdapter.getItem(index)
            addTrack(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // If the restored state has not been consumed yet because the list has not loaded, it is
        // saved again instead of the still-empty list's state.
        outState.putParcelable(STATE_LIST_VIEW, listViewState ?: listView.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    override fun onShow(dialog: DialogInterface) {
        val positiveButton = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        // Replacing the button's listener means a click runs onClick rather than the builder's
        // default handling.
        positiveButton.setOnClickListener(this)

        // Collection starts only once the dialog is shown, so listView and listAdapter already
        // exist when states arrive.
        observeLoadState()
    }

    private fun onCancelClicked(dialog: DialogInterface, which: Int) = Unit

    override fun onClick(v: View) {
        showCreateDialog()
        // The create dialog is shown on the parent fragment manager first, so it is queued before
        // this dialog goes away.
        dialog?.dismiss()
    }

    private fun showCreateDialog() {
        // Each mode has its own factory, and every branch receives the same mediaItems.
        val dialog = when (mode) {
            AddMode.AddTracks ->
                MediaMappedArgumentsKt.newTracksFragment(MediaPlaylistEditDialog.Companion, mediaItems)
            AddMode.AddAlbums ->
                MediaMappedArgumentsKt.newAlbumsFragment(MediaPlaylistEditDialog.Companion, mediaItems)
            AddMode.AddArtists ->
                MediaMappedArgumentsKt.newArtistsFragment(MediaPlaylistEditDialog.Companion, mediaItems)
        }
        dialog.show(parentFragmentManager, "create_playlist")
    }

    private fun populateList(playlists: List<MediaItem>) {
        listAdapter.updateItems(playlists) {
            // Restoring inside the update callback applies the saved position only after the new
            // rows are present.
            listViewState?.let(listView::onRestoreInstanceState)
            listViewState = null
        }
    }

    private fun observeLoadState() {
        // Collection is suspended while the fragment is below STARTED; collectLatest cancels the
        // handling of an older state when a newer one arrives.
        lifecycleScope.launchWhenStarted {
            viewModel.playlistsState.collectLatest { state ->
                when (state) {
                    is LoadState.Success ->
                        populateList(state.data)
                    is LoadState.Loading ->
                        onLoadEmptyState()
                    is LoadState.Failure ->
                        logLoadError(state)
                }
            }
        }
    }

    private fun onLoadEmptyState() = Unit

    private fun showTracksAddedCountMessage(count: Int) {
        // count selects the plural form and also fills the format argument, so 1 gives the
        // singular text and 5 gives the plural text with 5.
        val message = resources.getQuantityString(
            R.plurals.message_media_tracks_added_to_playlist,
            count,
            count
        )
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    private fun addTrack(item: MediaItem) {
        // The callback treats the success data as a track count. The dialog is dismissed whatever
        // the result, including results that are neither success nor failure.
        viewModel.loadPlaylistTracks(
            item,
            callback = { result ->
                if (result is SuccessResult) {
                    showTracksAddedMessage((result.data as Int))
                } else if (result is OperationFailure) {
                    showPlaylistEditError(result.error)
                }
                dialog?.dismiss()
            }
        )
    }

    private fun addAllTracks() {
        // Called for the header row; as in addTrack, the dialog closes after any result, but a
        // failure here is only logged, with no toast.
        viewModel.refresh(
            callback = { result ->
                if (result is SuccessResult) {
                    showTracksAddedCountMessage((result.data as Int))
                } else if (result is OperationFailure) {
                    logError(result.error)
                }
                dialog?.dismiss()
            }
        )
    }

    private fun showPlaylistEditError(e: Throwable) {
        // handleRecoverableError chooses between the two lambdas. Both show a short toast and log
        // the throwable, differing only in the message resource.
        handleRecoverableError(
            e,
            ::requireActivity,
            {
                val message = getString(
                    R.string.message_media_playlist_edit_unmodifiable
                )
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                Logger.log(e)
            },
            {
                val message = getString(
                    R.string.message_media_playlist_edit_failure
                )
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                Logger.log(e)
            }
        )
    }

    private fun logError(e: Throwable) {
        Logger.log(e)
    }

    private fun logLoadError(state: LoadState.Failure) {
        Logger.log(state.error)
    }

    private fun showTracksAddedMessage(count: Int) {
        val message = resources.getQuantityString(
            R.plurals.message_media_tracks_added_to_playlist,
            count,
            count
        )
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Argument keys checked by onCreate and the bundle key for the saved list state.
     */
    companion object {
        private const val ARG_TRACKS = "tracks"
        private const val ARG_ALBUMS = "albums"
        private const val ARG_ARTISTS = "artists"
        private const val STATE_LIST_VIEW = "list_view_state"
    }
}
