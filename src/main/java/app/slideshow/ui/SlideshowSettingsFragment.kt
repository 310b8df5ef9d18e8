/*
 * A slideshow album preference dialog whose album list comes from a fragment-scoped
 * SlideshowViewModel; newInstance passes the preference key as the "key" argument.
 */
package app.slideshow.ui

import android.os.Bundle
import androidx.fragment.app.viewModels
import com.valvotia.android.apps.music.slideshow.preference.SlideshowAlbumPreferenceDialog
import library.MediaLibrary

class SlideshowSettingsFragment : SlideshowAlbumPreferenceDialog() {

    private val viewModel by viewModels<SlideshowViewModel>()

    override fun getAlbumList(): List<MediaLibrary> {
        return viewModel.libraries
    }

    companion object {
        fun newInstance(key: String) = SlideshowSettingsFragment().apply {
            arguments = Bundle(1).apply { putString("key", key) }
        }
    }
}
