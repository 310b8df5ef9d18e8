/*
 * Builds a per-track slideshow settings page whose values go through a data store delivered by the
 * shared TrackViewModel's screen LiveData. Each emission installs that store on the preference
 * manager, and only the first inflates the XML, so preferences are created with the store already
 * in place.
 */
package jp.welmerex.ValvoTia.ui.preference.track.fragment

import android.os.Bundle

import androidx.annotation.Keep
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.SeekBarPreference

import com.valvotia.android.apps.music.slideshow.preference.SlideshowAlbumPreference

import jp.welmerex.ValvoTia.R
import jp.welmerex.ValvoTia.base.BasePreferenceFragment
import jp.welmerex.ValvoTia.util.SeekBarUnitHelper
import jp.welmerex.ValvoTia.util.SlideshowAlbumBinder
import jp.welmerex.ValvoTia.ui.preference.track.TrackViewModel

@Keep
class TrackSlideshowPreferenceFragment : BasePreferenceFragment() {

    private lateinit var viewModel : TrackViewModel

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Preferences are inflated only once, after the first data store arrives
        var loaded = false

        viewModel = ViewModelProviders.of(requireActivity()).get(TrackViewModel::class.java)

        // The fragment is the lifecycle owner; checkNotNull throws IllegalStateException if the
        // LiveData emits null.
        viewModel.screen.observe(this, Observer { screen ->
            preferenceManager.preferenceDataStore = checkNotNull(screen)

            // Later emissions only replace the store, so the local loaded flag keeps inflation and
            // binding to once per call.
            if (!loaded) {
                loaded = true

                setPreferencesFromResource(R.xml.preference_track_slideshow, rootKey)

                // Keys come from string resources here, unlike the literal keys in
                // MainSlideshowPreferenceFragment.
                findPreference<SlideshowAlbumPreference>(getString(R.string.track_key_slideshow_album))?.let{
                    SlideshowAlbumBinder.bind(it, viewModel.album)
                }

                findPreference<SeekBarPreference>(getString(R.string.track_key_slideshow_animation_duration))?.let{
                    SeekBarUnitHelper.setUnit(it, getString(R.string.unit_seconds_short))
                }
                findPreference<SeekBarPreference>(getString(R.string.track_key_slideshow_transition_duration))?.let{
                    SeekBarUnitHelper.setUnit(it, getString(R.string.unit_seconds_short))
                }
            }
        })
    }

}
