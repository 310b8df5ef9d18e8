/*
 * Waits for the track view model to emit a preference data store, installs it on the preference
 * manager, and only then inflates the track slideshow screen and binds the album picker and both
 * duration seek bars.
 */
package com.valvotia.android.apps.music.ui.preference.track.fragment

import android.os.Bundle
import androidx.annotation.Keep
import androidx.fragment.app.activityViewModels
import androidx.preference.SeekBarPreference
import com.valvotia.android.apps.music.slideshow.preference.SlideshowAlbumPreference
import jp.welmerex.ValvoTia.R
import preferencebinding.bindAlbumSlideshowPreference
import preferencebinding.bindSecondsPreference
import app.preference.dialog.BasePreferenceFragment
import trackpreference.TrackPreferenceViewModel

/**
 * 曲のスライドショー設定を行うフラグメント
 */
@Keep
class TrackSlideshowPreferenceFragment : BasePreferenceFragment() {
  /**
   * Comes from the host activity, so under TrackPreferenceActivity this is the same instance that
   * received the track info.
   */
  private val viewModel: TrackPreferenceViewModel by activityViewModels()

  override fun onCreatePreferences(
    savedInstanceState: Bundle?,
    rootKey: String?,
  ) {
    var initialized = false

    // A null emission makes checkNotNull throw IllegalStateException. The store is set before
    // inflation so that the inflated preferences use it. Later emissions only replace the store
    // and do not inflate the screen again.
    viewModel.preferenceScreenLiveData().observe(this) { dataStore ->
      preferenceManager.preferenceDataStore = checkNotNull(dataStore)

      // 設定項目の読み込みは初回のみ
      if (!initialized) {
        initialized = true
        setPreferencesFromResource(R.xml.preference_track_slideshow, rootKey)

        findPreference<SlideshowAlbumPreference>(
          getString(R.string.track_key_slideshow_album),
        )?.let {
          bindAlbumSlideshowPreference(this, it, viewModel.slideshowAlbum())
        }
        findPreference<SeekBarPreference>(
          getString(R.string.track_key_slideshow_animation_duration),
        )?.let { bindSecondsPreference(it, getString(R.string.unit_seconds_short)) }
        findPreference<SeekBarPreference>(
          getString(R.string.track_key_slideshow_transition_duration),
        )?.let { bindSecondsPreference(it, getString(R.string.unit_seconds_short)) }
      }
    }
  }
}
