/*
 * Renames a playlist that arrives as a bundled MediaItem in the fragment arguments. onCreate
 * rebuilds the item, onCreateDialog inflates the text field and builds the AlertDialog, and onShow
 * wires the Save button and fills the field. Each text change disables Save and asks the view
 * model to check the name, and the callback re-enables it and shows an empty or duplicate error.
 * Saving disables the button, asks the view model to rename, toasts the result and dismisses. The
 * field's state survives recreation through the instance bundle and is restored in onShow instead
 * of the title.
 */
package com.valvotia.android.apps.music.ui

import android.annotation.SuppressLint
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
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
import androidx.media3.common.MediaItem
import app.album.DuplicateStatus
import app.album.PlaylistNameViewModel
import app.mediastore.MediaStoreItemsKt.getOwnerPackageName
import app.recovery.OperationFailure
import app.recovery.SuccessResult
import app.recovery.ViewModelFactoriesKt.createViewModelFactory
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import jp.welmerex.ValvoTia.R
import logging.Logger
import app.media.handleRecoverableError

@SuppressLint("UnsafeOptInUsageError")
class PlaylistRenameDialog : DialogFragment(),
    DialogInterface.OnShowListener,
    View.OnClickListener,
    TextWatcher,
    TextView.OnEditorActionListener {

    private lateinit var positiveButton: Button
    private lateinit var editTextLayout: TextInputLayout
    private lateinit var editText: TextInputEditText
    /**
     * Read from the saved bundle in onCreateDialog and consumed in onShow; null means a fresh
     * dialog, so the playlist title is filled in instead.
     */
    private var savedEditTextState: Parcelable? = null

    // Arguments
    private lateinit var playlist: MediaItem

    /**
     * The factory lambda runs on first access to viewModel, which comes from text or click
     * callbacks after onCreate has set playlist; an earlier access would hit the uninitialised
     * lateinit.
     */
    private val viewModel: PlaylistNameViewModel by viewModels {
        val app = requireContext().applicationContext as Application
        createViewModelFactory { PlaylistNameViewModel(app, playlist) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val layoutInflater = LayoutInflater.from(context)

        // Inflated with no parent because setView below hands it to the dialog, which supplies the
        // container.
        val editTextContainer = layoutInflater.inflate(
            R.layout.media_playlist_edit_text,
            null,
            false
        )

        editTextLayout = editTextContainer.findViewById(R.id.edit_text_layout)
        editText = editTextContainer.findViewById(R.id.edit_text)
        savedEditTextState = savedInstanceState?.getParcelable(EXTRA_EDIT_TEXT_STATE)

        val dialog = AlertDialog.Builder(context)
            .setView(editTextContainer)
            .setTitle(R.string.action_rename)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(android.R.string.cancel, ::onCancelClicked)
            .create()

        dialog.setOnShowListener(this)

        return dialog
    }

    /**
     * DialogFragment calls onCreate before onCreateDialog, so playlist is set before any other
     * method reads it. Missing arguments or a missing playlist bundle throws
     * IllegalArgumentException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments

        if (args == null) {
            throw IllegalArgumentException("No playlist found in the arguments")
        }

        val playlistBundle = args.getParcelable<Bundle>(EXTRA_PLAYLIST)

        if (playlistBundle == null) {
            throw IllegalArgumentException("No playlist found in the arguments")
        } else {
            playlist = MediaItem.fromBundle(playlistBundle)
        }
    }

    override fun onShow(dialog: DialogInterface) {
        // The button only exists once the dialog is shown, hence the wiring happens here. Setting
        // the click listener on the button itself replaces the dialog's default dismiss-on-click,
        // so the dialog stays open until the rename callback dismisses it.
        val button = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton = button
        positiveButton.setOnClickListener(this)
        // The watcher is added before setText below, so the initial title is also validated
        // through onTextChanged.
        editText.addTextChangedListener(this)
        editText.setOnEditorActionListener(this)

        val savedState = savedEditTextState

        if (savedState == null) {
            val metadata = playlist.mediaMetadata
            val initialName = metadata.title
            editText.setText(initialName)
            // Places the cursor at the end; a null title leaves the field empty with the cursor at
            // 0.
            editText.setSelection(initialName?.length ?: 0)
        } else {
            editText.onRestoreInstanceState(savedState)
        }

        editText.requestFocus()
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // The Done key submits only while Save is enabled, meaning no check or rename is waiting
        // for its callback.
        return if (actionId == EditorInfo.IME_ACTION_DONE && positiveButton.isEnabled) {
            onClick(positiveButton)
            true
        } else {
            false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(EXTRA_EDIT_TEXT_STATE, editText.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    override fun onClick(v: View) {
        submitRename()
    }

    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        validateName(s.toString())
    }

    private fun validateName(name: String) {
        // Disabled until the view model answers, so Save can't fire on a name whose check is still
        // running.
        positiveButton.isEnabled = false
        viewModel.checkName(name) { state ->
            positiveButton.isEnabled = true

            when (state) {
                is SuccessResult -> showValidationError(state.data)
                is OperationFailure -> logError(state.error)
            }
        }
    }

    private fun submitRename() {
        positiveButton.isEnabled = false
        // Renames to the current text; the callback re-enables the button, reports the result and
        // dismisses the dialog whichever result arrives.
        viewModel.renamePlaylist(editText.text.toString()) { state ->
            positiveButton.isEnabled = true

            when (state) {
                is SuccessResult -> showRenamedMessage()
                is OperationFailure -> showRenameFailure(state.error)
            }

            dialog?.dismiss()
        }
    }

    private fun showValidationError(status: DuplicateStatus) {
        // Good maps to null, which clears the layout's error; Empty and Duplicated each map to a
        // message resource.
        val stringResId = when (status) {
            DuplicateStatus.Good -> null
            DuplicateStatus.Empty -> R.string.message_media_playlist_edit_empty
            DuplicateStatus.Duplicated -> R.string.message_media_playlist_edit_duplicated
        }
        editTextLayout.error = stringResId?.let(::getString)
    }

    private fun showRenameFailure(e: Throwable) {
        // Hands the error to handleRecoverableError with a way to reach the activity; the
        // unmodifiable and unknown branches each show their own short toast and log the error.
        handleRecoverableError(
            e,
            this::requireActivity,
            onUnmodifiable = {
                val errorMsg = getString(R.string.message_media_playlist_edit_unmodifiable)
                Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show()
                logError(e)
            },
            onUnknown = {
                val errorMsg = getString(R.string.message_media_playlist_edit_failure)
                Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show()
                logError(e)
            }
        )
    }

    /**
     * Compares the owner package from the playlist metadata with this app's package; on API 30 or
     * later a mismatch shows the long toast and returns early, otherwise the short success toast
     * is shown.
     */
    private fun showRenamedMessage() {
        // Playlists owned by another app can't be renamed in place from API 30 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            getOwnerPackageName(playlist.mediaMetadata) != "jp.welmerex.ValvoTia"
        ) {
            val message = getString(R.string.message_media_playlist_renamed_api_30)
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            return
        }
        val message = getString(R.string.message_media_playlist_renamed)
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    private fun logError(e: Throwable) {
        Logger.error(e)
    }

    /**
     * Does nothing itself; the AlertDialog dismisses on its own for the negative button.
     */
    private fun onCancelClicked(dialog: DialogInterface, which: Int) {}

    companion object {
        /**
         * Bundle keys: the first for the playlist in the arguments, the second for the text field
         * state in the saved instance bundle.
         */
        private const val EXTRA_PLAYLIST = "playlist"
        private const val EXTRA_EDIT_TEXT_STATE = "edit_text_state"
    }
}
