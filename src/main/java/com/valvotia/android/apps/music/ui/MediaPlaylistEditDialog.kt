/*
 * Shows a dialog that asks for a playlist name and creates the playlist from media items passed in
 * its arguments. onCreate turns the argument bundles into MediaItems and picks a ContentFilter.
 * The view model is built lazily from those two values, so it must not be touched before onCreate.
 * onCreateDialog inflates the text field, and onShow wires the positive button, text watcher and
 * editor action, then either asks the view model for a suggested name or restores the saved text.
 * Each edit sends the name to the view model for a duplicate check, and saving calls
 * createPlaylist, shows a toast with the outcome and dismisses the dialog.
 */
package com.valvotia.android.apps.music.ui

import android.annotation.SuppressLint
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import app.album.ContentFilter
import app.album.DuplicateStatus
import app.album.PlaylistViewModel
import app.media.handleRecoverableError
import app.recovery.OperationFailure
import app.recovery.ResultState
import app.recovery.SuccessResult
import app.recovery.ViewModelFactoriesKt.createViewModelFactory
import androidx.media3.common.MediaItem
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import jp.welmerex.ValvoTia.R
import logging.Logger

@SuppressLint("UnsafeOptInUsageError")
class MediaPlaylistEditDialog :
    DialogFragment(),
    DialogInterface.OnShowListener,
    View.OnClickListener,
    TextWatcher,
    TextView.OnEditorActionListener {
    /**
     * The factory lambda reads the lateinit fields mode and mediaItems, so it runs only on the
     * first access to viewModel, which must come after onCreate has set both.
     */
    private val viewModelDelegate = viewModels<PlaylistViewModel> {
        val app = requireContext().applicationContext as Application
        createViewModelFactory {
            PlaylistViewModel(app, mode, mediaItems)
        }
    }

    private val viewModel by viewModelDelegate

    private lateinit var mode: ContentFilter
    private lateinit var mediaItems: List<MediaItem>

    private lateinit var positiveButton: Button
    private lateinit var editTextLayout: TextInputLayout
    private lateinit var editText: TextInputEditText

    /**
     * Holds the EditText state read in onCreateDialog until onShow applies it; null means a fresh
     * dialog, which triggers loading a suggested name instead.
     */
    private var savedEditTextState: Parcelable? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val layoutInflater = LayoutInflater.from(context)
        val content = layoutInflater.inflate(R.layout.media_playlist_edit_text, null, false)
        editTextLayout = content.findViewById(R.id.edit_text_layout)
        editText = content.findViewById(R.id.edit_text)
        savedEditTextState = savedInstanceState?.getParcelable(KEY_EDIT_TEXT_STATE)

        // The positive button gets a null listener here and its own click listener in onShow, so
        // pressing it does not dismiss the dialog at once; dismissal happens in savePlaylist's
        // callback once the create call reports back.
        val dialog = AlertDialog.Builder(context)
            .setView(content)
            .setTitle(R.string.action_create)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .create()
        dialog.setOnShowListener(this)
        return dialog
    }

    override fun onClick(v: View) {
        savePlaylist()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        var rawItems: ArrayList<Bundle>? = null
        // Only the first key found, in the order tracks, albums, artists, is read; if that key
        // maps to null, mode is not set here and becomes Empty below.
        if (arguments?.containsKey(ARG_CONTENT_TRACKS) == true) {
            rawItems = arguments.getParcelableArrayList(ARG_CONTENT_TRACKS)
            if (rawItems != null) {
                mode = ContentFilter.WithTracks
            }
        } else if (arguments?.containsKey(ARG_CONTENT_ALBUMS) == true) {
            rawItems = arguments.getParcelableArrayList(ARG_CONTENT_ALBUMS)
            if (rawItems != null) {
                mode = ContentFilter.WithAlbums
            }
        } else if (arguments?.containsKey(ARG_CONTENT_ARTISTS) == true) {
            rawItems = arguments.getParcelableArrayList(ARG_CONTENT_ARTISTS)
            if (rawItems != null) {
                mode = ContentFilter.WithArtists
            }
        }

        // For example, with no arguments rawItems stays null, giving mode Empty and no items; with
        // three track bundles, mode is WithTracks and three MediaItems are decoded.
        mediaItems = if (rawItems == null) {
            mode = ContentFilter.Empty
            emptyList()
        } else {
            rawItems.map { MediaItem.fromBundle(it) }
        }
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Done on the keyboard saves only while the button is enabled, that is, when no load,
        // check or save is pending; returning false lets the default editor handling run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (positiveButton.isEnabled) {
                onClick(positiveButton)
                return true
            }
        }
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(KEY_EDIT_TEXT_STATE, editText.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    override fun onShow(dialog: DialogInterface) {
        // The positive button exists only once the dialog is shown, so it is captured here, before
        // the text and editor listeners that use it are registered.
        positiveButton = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).also {
            it.setOnClickListener(this)
        }
        editText.addTextChangedListener(this)
        editText.setOnEditorActionListener(this)

        // setText in setEditTextContent fires onTextChanged, so a suggested name also goes through
        // validateName.
        if (savedEditTextState == null) {
            loadInitialName()
        } else {
            editText.onRestoreInstanceState(savedEditTextState)
        }
        editText.requestFocus()
    }

    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        validateName(s.toString())
    }

    private fun validateName(name: String) {
        // The button stays disabled until the view model calls back, so a save cannot start during
        // a check. It is re-enabled for any result, including a failure, and showNameStatus only
        // sets the error text.
        positiveButton.isEnabled = false
        val delegate = { result: ResultState<DuplicateStatus> ->
            positiveButton.isEnabled = true
            when {
                result is SuccessResult -> {
                    showNameStatus(result.data as DuplicateStatus)
                }
                result is OperationFailure -> {
                    logValidationError(result.error)
                }
            }
        }

        viewModel.validateName(name, delegate)
    }

    private fun showTracksAddedToast(trackCount: Int) {
        val msg = resources.getQuantityString(
            R.plurals.message_media_tracks_added_to_playlist,
            trackCount,
            trackCount,
        )
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    private fun logValidationError(error: Throwable) {
        Logger.error(error)
    }

    private fun savePlaylist() {
        // Disabling the button blocks repeated saves while createPlaylist runs; the callback
        // re-enables it and dismisses the dialog whatever the result.
        positiveButton.isEnabled = false
        val delegate: (ResultState<Int>) -> Unit = { result ->
            positiveButton.isEnabled = true
            when {
                result is SuccessResult -> {
                    // The Int result is both the plural selector and the format argument, so a
                    // result of 1 picks the singular message.
                    showTracksAddedToast(result.data as Int)
                }
                result is OperationFailure -> {
                    showEditFailure(result.error)
                }
            }
            dialog?.dismiss()
        }
        viewModel.createPlaylist(editText.text.toString(), delegate)
    }

    private fun showNameStatus(status: DuplicateStatus) {
        // Good clears any shown error, while Empty and Duplicated each set their own message under
        // the field.
        editTextLayout.error = when (status) {
            DuplicateStatus.Good -> null
            DuplicateStatus.Empty -> getString(R.string.message_media_playlist_edit_empty)
            DuplicateStatus.Duplicated -> getString(R.string.message_media_playlist_edit_duplicated)
        }
    }

    private fun showEditFailure(throwable: Throwable) {
        // Both fallbacks show a toast and log the throwable: the first uses the unmodifiable
        // message, the second the general failure message.
        handleRecoverableError(
            throwable,
            ::requireActivity,
            {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.message_media_playlist_edit_unmodifiable),
                    Toast.LENGTH_SHORT,
                ).show()
                Logger.error(throwable)
            },
            {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.message_media_playlist_edit_failure),
                    Toast.LENGTH_SHORT,
                ).show()
                Logger.error(throwable)
            },
        )
    }

    private fun logLoadError(error: Throwable) {
        Logger.error(error)
    }

    private fun setEditTextContent(name: String) {
        editText.setText(name)
        // Places the cursor after the last character so the user can append to the name.
        editText.setSelection(name.length)
        editText.requestFocus()
    }

    private fun loadInitialName() {
        // The field and button stay disabled until suggestNewName calls back. On failure both are
        // re-enabled, the field keeps its current text and the error is only logged.
        editText.isEnabled = false
        positiveButton.isEnabled = false
        val delegate = { result: ResultState<String> ->
            editText.isEnabled = true
            positiveButton.isEnabled = true
            when {
                result is SuccessResult -> {
                    setEditTextContent(result.data as String)
                }
                result is OperationFailure -> {
                    logLoadError(result.error)
                }
            }
        }
        viewModel.suggestNewName(delegate)
    }

    companion object {
        /**
         * Bundle key under which onSaveInstanceState stores the EditText state and onCreateDialog
         * reads it back.
         */
        private const val KEY_EDIT_TEXT_STATE = "edit_text_state"
        private const val ARG_CONTENT_TRACKS = "tracks"
        private const val ARG_CONTENT_ALBUMS = "albums"
        private const val ARG_CONTENT_ARTISTS = "artists"
    }
}
