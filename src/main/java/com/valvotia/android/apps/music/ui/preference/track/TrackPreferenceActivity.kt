/*
 * Reads the track title, artist and album from the launching intent's extras and hands them to an
 * activity-scoped view model, then hosts TrackPreferenceFragment as the page.
 */
package com.valvotia.android.apps.music.ui.preference.track

import android.os.Bundle
import androidx.activity.viewModels
import app.ui.BasePreferenceActivity
import app.preference.dialog.BasePreferenceFragment
import trackpreference.TrackPreferenceViewModel
import trackpreferences.TrackPreferenceFragment

class TrackPreferenceActivity : BasePreferenceActivity() {
  private val viewModel: TrackPreferenceViewModel by viewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A missing intent, missing extras or an absent key each give null, which is passed on
    // unchanged.
    val title = intent?.extras?.getString("com.valvotia.android.apps.music.extra.EXTRA_TRACK_TITLE")
    val artist = intent?.extras?.getString("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ARTIST")
    val album = intent?.extras?.getString("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ALBUM")
    viewModel.setTrackInfo(
      title,
      artist,
      album,
    )
  }

  override fun createPreferenceFragment(): BasePreferenceFragment = TrackPreferenceFragment()
}
