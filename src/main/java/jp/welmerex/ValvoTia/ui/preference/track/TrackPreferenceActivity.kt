/*
 * Opens the per-track settings screen: it reads the track's title, artist and album from the
 * launching intent and hands them to an activity-scoped TrackViewModel that its fragments can
 * share.
 */
package jp.welmerex.ValvoTia.ui.preference.track

import android.os.Bundle

import androidx.lifecycle.ViewModelProviders

import jp.welmerex.ValvoTia.base.BasePreferenceActivity
import jp.welmerex.ValvoTia.base.BasePreferenceFragment
import jp.welmerex.ValvoTia.ui.preference.track.fragment.TrackPreferenceFragment

class TrackPreferenceActivity : BasePreferenceActivity() {

    private lateinit var viewModel: TrackViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(TrackViewModel::class.java)

        // A missing extra, intent or extras bundle yields null, and those nulls reach setTrack
        // unchanged.
        val title = intent?.extras?.getString("jp.welmerex.ValvoTia.extra.EXTRA_TRACK_TITLE")
        val artist = intent?.extras?.getString("jp.welmerex.ValvoTia.extra.EXTRA_TRACK_ARTIST")
        val album = intent?.extras?.getString("jp.welmerex.ValvoTia.extra.EXTRA_TRACK_ALBUM")

        viewModel.setTrack(title, artist, album)
    }

    override fun createFragment(): BasePreferenceFragment {
        return TrackPreferenceFragment()
    }

}
