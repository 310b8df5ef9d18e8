package com.valvotia.android.apps.music.slideshow.preference

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.viewModels
import androidx.paging.PagingData
import androidx.preference.PreferenceDialogFragmentCompat
import app.selection.SelectionViewModel
import com.valvotia.android.apps.music.slideshow.util.SlideshowAlbumPreferenceValue
import com.valvotia.android.apps.music.slideshow.widget.SlideshowAlbumPicker
import com.valvotia.android.apps.music.slideshow.widget.bindAlbumSelectedListener
import com.valvotia.android.apps.music.slideshow.widget.bindLibraryRecoveryListener
import slideshow.AlbumItem
import slideshow.R

abstract class SlideshowAlbumPreferenceDialog : PreferenceDialogFragmentCompat() {
    companion object;

    private val albumPreference: SlideshowAlbumPreference
        get() = preference as SlideshowAlbumPreference

    private val viewModel by viewModels<SelectionViewModel>()

    abstract fun getAlbumList(): List<AlbumItem>
    private var valueJson: String? = SlideshowAlbumPreference.defaultValue
    /**
     * Set only in onBindDialogView. onDialogClosed(true) reads it, so it must run after binding.
     */
    private lateinit var picker: SlideshowAlbumPicker

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        picker = view.findViewById(R.id.slideshow_album_preference_picker)

        picker.bindAlbumSelectedListener {
            val oldValue = viewModel.sourceValue
            val newValue = getAlbumList().firstOrNull { item -> item.id == it }
            // Switching between two different known albums clears the shown list before the new
            // source is set. An id matching no item sets the source to null.
            if (oldValue != null && newValue != null && oldValue != newValue) {
                picker.bindAlbums(lifecycle, PagingData.empty())
            }
            viewModel.sourceValue = newValue
        }

        picker.bindLibraryRecoveryListener {
            startActivity(it)
        }

        viewModel.getDisplayData().observe(this) { picker.showStatus(it) }
        viewModel.getSwitchedData().observe(this) { picker.bindAlbums(lifecycle, it) }

        picker.setLibraries(getAlbumList())
        val value = SlideshowAlbumPreferenceValue.fromJson(valueJson)
        picker.setLibraryId(value.libraryId)
        picker.setAlbumId(value.selectedAlbumId)
    }

    override fun onCreateDialogView(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.slideshow_album_preference_dialog, null, false)
    }

    override fun onDialogClosed(z: Boolean) {
        if (z) {
            val oldValue = SlideshowAlbumPreferenceValue.fromJson(albumPreference.getValue())
            val newValue = SlideshowAlbumPreferenceValue(picker.getLibraryId(), picker.getAlbumId())
            // An album id kept across a library change is dropped, e.g. old (libA, 5) and new
            // (libB, 5) become (libB, null).
            if (oldValue.libraryId != newValue.libraryId && oldValue.selectedAlbumId == newValue.selectedAlbumId) {
                newValue.selectedAlbumId = null
            }
            valueJson = newValue.toJson()

            // The listener may veto the change. valueJson then keeps the rejected value while the
            // preference stays unchanged.
            if (albumPreference.callChangeListener(valueJson)) {
                albumPreference.setValue(valueJson)
            }
        }
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Falls back to the preference's value on first creation, or when the saved entry is null.
        valueJson = bundle?.getString("SlideshowAlbumPreferenceDialogFragmentCompat.value")
            ?: albumPreference.getValue()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This key must match the one read in onCreate.
        outState.putString("SlideshowAlbumPreferenceDialogFragmentCompat.value", valueJson)
    }
}
