/*
 * Inflates the main slideshow settings screen, then binds its album picker to this fragment's view
 * model's slideshow album and gives the interval and transition seek bars the short seconds label.
 */
package com.valvotia.android.apps.music.ui.preference.main.fragment

import android.os.Bundle
import androidx.annotation.Keep
import androidx.fragment.app.viewModels
import androidx.preference.SeekBarPreference
import com.valvotia.android.apps.music.slideshow.preference.SlideshowAlbumPreference
import jp.welmerex.ValvoTia.R
import preferencebinding.bindAlbumSlideshowPreference
import preferencebinding.bindSecondsPreference
import app.preference.dialog.BasePreferenceFragment
import mainslideshow.MainSlideshowViewModel

@Keep
class MainSlideshowPreferenceFragment : BasePreferenceFragment() {
  /**
   * Scoped to this fragment, so it is not shared with the host activity or with sibling fragments.
   */
  private val viewModel: MainSlideshowViewModel by viewModels()

  override fun onCreatePreferences(
    savedInstanceState: Bundle?,
    rootKey: String?,
  ) {
    setPreferencesFromResource(R.xml.preference_main_slideshow, rootKey)

    // Keys here are literals; if the XML lacks a key, findPreference returns null and that binding
    // is skipped.
    findPreference<SlideshowAlbumPreference>("slideshow_album")?.let {
      bindAlbumSlideshowPreference(
        this,
        it,
        viewModel.slideshowAlbum(),
      )
    }
    findPreference<SeekBarPreference>("slideshow_interval")?.let {
      bindSecondsPreference(it, getString(R.string.unit_seconds_short))
    }
    findPreference<SeekBarPreference>("slideshow_transition_duration")?.let {
      bindSecondsPreference(it, getString(R.string.unit_seconds_short))
    }
  }
}
