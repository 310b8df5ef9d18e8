/*
 * Opens TrackPreferenceActivity for one track, named by title, artist and album extras, and moves
 * to its slideshow page. It then checks that toggling the per-track switch and moving the interval
 * seek bar land in that track's row of the track-extras provider. The row is read and written off
 * the main thread, so each check polls with await. column() queries the row by the key built from
 * the same three values the intent carries.
 */
package com.valvotia.android.apps.music.ui.preference

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.TwoStatePreference
import com.valvotia.android.apps.music.provider.MediaContract.TrackExtrasColumns
import com.valvotia.android.apps.music.ui.preference.track.TrackPreferenceActivity
import com.valvotia.android.apps.music.ui.preference.track.fragment.TrackSlideshowPreferenceFragment
import jp.welmerex.ValvoTia.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackPreferenceActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [done] (the row is read and written on a background thread). */
    private fun await(done: () -> Boolean) {
        // Up to 200 rounds of idling plus a 10 ms sleep, about two seconds of real time, before
        // the test fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The column of the track's row, or null while it has none. */
    private fun column(name: String): String? = app.contentResolver.query(TrackExtrasColumns.CONTENT_URI, arrayOf(name),
        "key=?", arrayOf(TrackExtrasColumns.buildKey("Song", "Band", "LP")), null)!!
        .use { if (it.moveToFirst()) it.getString(0) else null }

    @Test
    fun aTracksSettingsAreStoredInItsProviderRow() {
        // A new Application each test: the view-model factory must not keep an earlier test's one.
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Title "Song", artist "Band" and album "LP" match the key column() queries, so the row
        // read back is this activity's row.
        val intent = Intent(app, TrackPreferenceActivity::class.java)
            .putExtra("com.valvotia.android.apps.music.extra.EXTRA_TRACK_TITLE", "Song")
            .putExtra("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ARTIST", "Band")
            .putExtra("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ALBUM", "LP")
        val activity = Robolectric.buildActivity(TrackPreferenceActivity::class.java, intent).setup().get()
        fun page() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat

        // Only the root screen's direct children are searched, with no recursion into groups.
        val root = page().preferenceScreen
        (0 until root.preferenceCount).map(root::getPreference)
            .first { it.fragment == TrackSlideshowPreferenceFragment::class.java.name }.performClick()
        // Waits until both the fragment switch and the page's screen are in place, since the page
        // loads its values in the background.
        await { page() is TrackSlideshowPreferenceFragment && page().preferenceScreen != null }
        val interval = page().findPreference<SeekBarPreference>("slideshow_interval")!!
        // The summary before the test writes anything to the row.
        assertEquals("50 s", interval.summary)

        // Waiting for the toggle's write before moving the seek bar makes the final check
        // meaningful: it shows that the later interval write kept slideshow_for_track at "1".
        page().findPreference<TwoStatePreference>("slideshow_for_track")!!.performClick()
        await { column("slideshow_for_track") == "1" }
        interval.value = 30
        await { column("slideshow_interval") == "30" }
        assertEquals("1", column("slideshow_for_track"))
    }
}
