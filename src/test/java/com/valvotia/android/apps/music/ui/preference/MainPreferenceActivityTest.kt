/*
 * Drives the main settings screen the way a user reaches it: the test seeds default shared
 * preferences, opens MiscInfoActivity, and clicks its settings menu item. It then builds
 * MainPreferenceActivity from the intent that click recorded. It checks the summaries on the root
 * page and the licence HTML shown in a dialog's WebView. It then opens the lyrics and slideshow
 * subpages and checks that editing them reaches AppSettings and the preference repository. Each
 * click is followed by idle(), because the page switch or dialog it starts only happens once the
 * main looper runs.
 */
package com.valvotia.android.apps.music.ui.preference

import android.os.Looper
import android.webkit.WebView
import androidx.preference.Preference
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import app.main.AppProvider
import app.main.AppSettings
import com.valvotia.android.apps.music.ui.MiscInfoActivity
import com.valvotia.android.apps.music.ui.preference.main.MainPreferenceActivity
import com.valvotia.android.apps.music.ui.preference.main.fragment.MainLyricsPreferenceFragment
import com.valvotia.android.apps.music.ui.preference.main.fragment.MainSlideshowPreferenceFragment
import jp.welmerex.ValvoTia.R
import jp.welmerex.android.preference.RgbColorPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainPreferenceActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the tasks posted to the main looper, so a fragment switch or dialog started by a click
     * exists before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Flattens depth-first, putting each preference before its own descendants. For example, a
     * screen holding category C with children a and b gives [C, a, b]. The subpage links are
     * searched this way, so a link inside a category is still found.
     */
    private fun PreferenceGroup.all(): List<Preference> = (0 until preferenceCount).map { getPreference(it) }
        .flatMap { listOf(it) + ((it as? PreferenceGroup)?.all() ?: emptyList()) }

    /**
     * Looked up again after each navigation, so it returns whichever page is current. The cast
     * throws if the container holds some other fragment.
     */
    private fun MainPreferenceActivity.page() =
        supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat

    @Test
    fun settingsOpenFromTheCommonMenuAndShowTheirPages() {
        // A new Application each test: the view-model factory must not keep an earlier test's one.
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // commit() writes synchronously before any activity reads these values. Skin "2" and
        // lyrics position "1" are what the root and lyrics pages later show as "Blue" and "Left".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("skin", "2").putString("lyrics_position", "1").commit()
        val screen = Robolectric.buildActivity(MiscInfoActivity::class.java).setup().get()
        // The click only records the started intent; the next statement builds the activity from
        // it with nextStartedActivity.
        shadowOf(screen).clickMenuItem(R.id.action_setting)
        val activity = Robolectric.buildActivity(MainPreferenceActivity::class.java,
            shadowOf(app).nextStartedActivity).setup().get()

        val root = activity.page()
        assertEquals("Blue", root.findPreference<Preference>("skin")!!.summary)
        assertEquals("v1.0 (1)", root.findPreference<Preference>("about_app_version")!!.summary)

        // The licences open in a dialog whose WebView gets its HTML through loadDataWithBaseURL;
        // the shadow keeps that call's data for the check below.
        root.findPreference<Preference>("about_open_source_licenses")!!.performClick()
        idle()
        val licences = findWebView(ShadowDialog.getLatestDialog().window!!.decorView)!!
        val html = shadowOf(licences).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("Glide") && html.contains("EventBus") && html.contains("Timber"))
        ShadowDialog.getLatestDialog().dismiss()

        // A preference with a fragment class set switches the container to that page when clicked;
        // after idle(), page() returns the lyrics page.
        root.preferenceScreen.all().first { it.fragment == MainLyricsPreferenceFragment::class.java.name }.performClick()
        idle()
        val lyrics = activity.page()
        assertEquals("Lyrics", activity.title)
        assertEquals("Left", lyrics.findPreference<Preference>("lyrics_position")!!.summary)
        // Setting the colour through the preference is read back at once through a fresh
        // AppSettings.
        lyrics.findPreference<RgbColorPreference>("lyrics_color")!!.color = 0xFF123456.toInt()
        assertEquals(0xFF123456.toInt(), AppSettings.create(app).lyricsColor)

        // Returns to the root page, so the slideshow link can be clicked on the same root screen.
        activity.onSupportNavigateUp()
        root.preferenceScreen.all().first { it.fragment == MainSlideshowPreferenceFragment::class.java.name }.performClick()
        idle()
        val slideshow = activity.page()
        assertEquals("All photos", slideshow.findPreference<Preference>("slideshow_album")!!.summary)
        val interval = slideshow.findPreference<SeekBarPreference>("slideshow_interval")!!
        assertEquals("10 s", interval.summary)
        interval.value = 20
        // The duration is observed forever so its value is kept current. The seek bar value 20 is
        // read back as 20000 ms.
        val durationMs = AppProvider.provideMainPreferenceRepository(app).animationDuration
        durationMs.observeForever { }
        assertEquals(20000L, durationMs.value)
    }

    /**
     * Depth-first search of the view tree for the first WebView, or null when there is none.
     */
    private fun findWebView(view: android.view.View): WebView? = when (view) {
        is WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
