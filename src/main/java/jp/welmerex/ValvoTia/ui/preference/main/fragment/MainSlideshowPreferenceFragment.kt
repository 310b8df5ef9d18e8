/*
 * Builds the slideshow settings page from XML, then wires its album picker to the activity-scoped
 * MainViewModel's album and labels the interval and transition sliders in seconds.
 */
package jp.welmerex.ValvoTia.ui.preference.main.fragment

import android.os.Bundle

import androidx.annotation.Keep
import androidx.lifecycle.ViewModelProviders
import androidx.preference.SeekBarPreference

import com.valvotia.android.apps.music.slideshow.preference.SlideshowAlbumPreference

import jp.welmerex.ValvoTia.R
import jp.welmerex.ValvoTia.base.BasePreferenceFragment
import jp.welmerex.ValvoTia.util.SeekBarUnitHelper
import jp.welmerex.ValvoTia.util.SlideshowAlbumBinder
import jp.welmerex.ValvoTia.ui.preference.main.MainViewModel

@Keep
class MainSlideshowPreferenceFragment : BasePreferenceFragment() {

    private lateinit var viewModel: MainViewModel

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference_main_slideshow, rootKey)

        // Scoped to the activity, not this fragment, so every fragment of the activity that asks
        // gets the same MainViewModel instance.
        viewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)

        // Lookups run after inflation and use safe calls, so a key missing from the XML skips that
        // binding instead of crashing.
        findPreference<SlideshowAlbumPreference>("slideshow_album")?.let {
            SlideshowAlbumBinder.bind(it, viewModel.album)
        }

        findPreference<SeekBarPreference>("slideshow_interval")?.let {
            SeekBarUnitHelper.setUnit(it, getString(R.string.unit_seconds_short))
        }
        findPreference<SeekBarPreference>("slideshow_transition_duration")?.let {
            SeekBarUnitHelper.setUnit(it, getString(R.string.unit_seconds_short))
        }
    }

}
