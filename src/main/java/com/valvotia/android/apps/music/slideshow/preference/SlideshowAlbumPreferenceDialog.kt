/*
 * An abstract dialog that picks a library and album for SlideshowAlbumPreference, with subclasses
 * supplying the library list. onCreate seeds valueJson from the saved bundle or the preference's
 * current value. onBindDialogView connects the picker to SelectionViewModel and sets the picker's
 * ids from that JSON. On a positive close, onDialogClosed builds a new value from the picker and
 * stores it if the change listener accepts it.
 */
package com.valvotia.android.apps.music.slideshow.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.viewModels
import androidx.paging.PagingData
import androidx.preference.PreferenceDialogFragmentCompat
import app.selection.SelectionViewModel
import com.valvotia.android.apps.music.slideshow.util.SlideshowAlbumPreferenceValue
import com.valvotia.android.apps.music.slideshow.widget.SlideshowAlbumPicker
import com.valvotia.android.apps.music.slideshow.widget.AlbumPickerBindingsKt.bindAlbumSelectedListener
import com.valvotia.android.apps.music.slideshow.widget.AlbumPickerBindingsKt.bindLibraryRecoveryListener
import jp.welmerex.ValvoTia.R
import library.MediaLibrary

abstract class SlideshowAlbumPreferenceDialog : PreferenceDialogFragmentCompat() {
    companion object;

    /**
     * Throws ClassCastException if the dialog's target preference is of another type.
     */
    private val albumPreference: SlideshowAlbumPreference
        get() = preference as SlideshowAlbumPreference

    private val viewModel by viewModels<SelectionViewModel>()

    abstract fun getAlbumList(): List<MediaLibrary>
    private var valueJson: String? = SlideshowAlbumPreference.defaultValue
    private lateinit var picker: SlideshowAlbumPicker

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        picker = view.findViewById(R.id.slideshow_album_preference_picker)

        bindAlbumSelectedListener(picker) {
            val oldValue = viewModel.sourceValue
            // Libraries are matched by libraryName(), and newValue is null when none matches.
            val newValue = getAlbumList().firstOrNull { item -> item.libraryName() == it }
            // Switching from one known library to a different one first shows an empty album list.
            // The first selection, where oldValue is null, skips this.
            if (oldValue != null && newValue != null && oldValue != newValue) {
                picker.bindAlbums(lifecycle, PagingData.empty())
            }
            viewModel.sourceValue = newValue
        }

        bindLibraryRecoveryListener(picker) {
            startActivity(it as Intent)
        }

        // Both observers use the fragment as lifecycle owner, so they stop with the fragment.
        viewModel.getDisplayData().observe(this) { picker.showStatus(it) }
        viewModel.getSwitchedData().observe(this) { picker.bindAlbums(lifecycle, it) }

        picker.setLibraries(getAlbumList())
        val value = SlideshowAlbumPreferenceValue.fromJson(valueJson)
        picker.libraryId = value.libraryId
        picker.albumId = value.albumId
    }

    override fun onCreateDialogView(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.slideshow_album_preference_dialog, null, false)
    }

    override fun onDialogClosed(z: Boolean) {
        if (z) {
            val oldValue = SlideshowAlbumPreferenceValue.fromJson(albumPreference.getValue())
            val newValue = SlideshowAlbumPreferenceValue(picker.libraryId, picker.albumId)
            // Keeping an album id across a library change is treated as stale. For example, old
            // {A, X} and picker {B, X} is stored as {B, null}.
            if (oldValue.libraryId != newValue.libraryId && oldValue.albumId == newValue.albumId) {
                newValue.albumId = null
            }
            valueJson = newValue.toJson()

            // If the listener rejects the value, the preference keeps its old value, though
            // valueJson already holds the new JSON.
            if (albumPreference.callChangeListener(valueJson)) {
                albumPreference.setValue(valueJson)
            }
        }
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The key must match the one written in onSaveInstanceState.
        valueJson = bundle?.getString("SlideshowAlbumPreferenceDialogFragmentCompat.value")
            ?: albumPreference.getValue()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("SlideshowAlbumPreferenceDialogFragmentCompat.value", valueJson)
    }
}
