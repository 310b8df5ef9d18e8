/*
 * Checks how the slideshow settings are read. MainPreferenceRepository maps stored preference
 * codes to animation, transition, filter and scale values and clamps the durations.
 * SlideshowTrackViewModel uses a track's own row from the track data store in place of the main
 * settings while that row's slideshow_for_track flag is set. Values arrive as LiveData and are
 * read through two helpers: now for values ready after one pass of the main looper, and await for
 * values produced by background reads.
 */
package app.slideshow.data

import android.os.Looper
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.main.AppProvider
import app.media.ImageFilterType
import com.valvotia.android.apps.music.slideshow.util.SlideshowAlbumPreferenceValue
import jp.welmerex.ValvoTia.R
import media.NowPlaying
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SlideshowSettingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val main = MainPreferenceRepository(context.resources, context.theme, prefs)

    /**
     * observeForever makes the LiveData active so it computes a value, and idling the main looper
     * then delivers that value.
     */
    private fun <T> LiveData<T>.now(): T? {
        observeForever {}
        shadowOf(Looper.getMainLooper()).idle()
        return value
    }

    /** The value once [done], or once background reads have had two seconds. */
    private fun <T> LiveData<T>.await(done: (T?) -> Boolean = { it != null }): T? {
        observeForever {}
        // Makes up to 100 checks 20 ms apart, about two seconds, idling the main looper between
        // them; it returns the last value even if done never held, so the assertion reports the
        // mismatch.
        repeat(100) { if (!done(value)) Thread.sleep(20).also { shadowOf(Looper.getMainLooper()).idle() } }
        return value
    }

    @Test
    fun trackSettingsWinWhenTheTrackOverridesThem() {
        val library = "com.valvotia.android.apps.music.mediastore.slideshow.MediaStoreSlideshowLibrary"
        // Main code "1" reads as animation type 2, the value the view model must show before any
        // track row exists.
        prefs.edit().putString("slideshow_animation", "1")
            .putString("slideshow_album", SlideshowAlbumPreferenceValue(library, "1").toJson()).commit()
        val tracks = AppProvider.provideSlideshowPreferenceRepository(context)
        val settings = SlideshowTrackViewModel(AppProvider.provideSourceList(context), main, tracks, MutableLiveData(NowPlaying("T", "A", "L")))
        assertEquals(2, settings.animationType.await { it == 2 })

        // The track settings screen writes through the track's data store: the row is made, then updated.
        val store = tracks.getEditableAlbumPreference("T", "A", "L").await()!!
        // Turning the flag on switches the view model to the track row, whose other columns still
        // hold their defaults.
        store.putBoolean("slideshow_for_track", true)
        assertEquals(99, settings.animationType.await { it == 99 }) // the new row's default, "7"
        // The new row's durations are those the track settings show for a track without a row.
        assertEquals(context.resources.getInteger(R.integer.track_default_slideshow_transition_duration) * 1000L,
            settings.transitionDuration.await { it == 9_000L })
        // Track code "3" reads as 4, and bucket id "2" becomes the second element of
        // albumSelection.
        store.putString("slideshow_animation", "3")
        store.putString("slideshow_bucket_id", SlideshowAlbumPreferenceValue(library, "2").toJson())
        store.putInt("slideshow_transition_duration", 50)
        assertEquals(4, settings.animationType.await { it == 4 })
        assertEquals("2", (settings.albumSelection.await { (it as kotlin.Pair<*, *>?)?.second == "2" } as kotlin.Pair<*, *>).second)
        // Clamped to the transition bounds (1..10 s), as the main setting is.
        assertEquals(10_000L, settings.transitionDuration.await { it == 10_000L })
        // Clearing the flag brings back the main setting's value, 2.
        store.putBoolean("slideshow_for_track", false)
        assertEquals(2, settings.animationType.await { it == 2 })
    }

    @Test
    fun mainSettingsAreMappedFromTheirStoredCodes() {
        prefs.edit().putString("slideshow_animation", "1").putString("slideshow_transition", "2")
            .putString("slideshow_image_filter", "1").putString("slideshow_image_scale", "1")
            .putInt("slideshow_interval", 100).putInt("slideshow_transition_duration", 0).commit()
        assertEquals(2, main.animationType.now())
        assertEquals(3, main.transitionType.now())
        assertEquals(ImageFilterType.SEPIA, main.imageFilterType.now())
        assertEquals(ImageView.ScaleType.CENTER_CROP, main.imageScaleType.now())
        // Seconds clamped to the resource bounds (3..60 and 1..10), then milliseconds.
        assertEquals(60_000L, main.animationDuration.now())
        assertEquals(1_000L, main.transitionDuration.now())

        // These codes read as follows: animation "7" as 99, transition "9" as 0, filter "x" as
        // IDENTITY and scale "0" as FIT_CENTER. The durations clamp at the other ends: 1 becomes 3
        // s and 50 becomes 10 s.
        prefs.edit().putString("slideshow_animation", "7").putString("slideshow_transition", "9")
            .putString("slideshow_image_filter", "x").putString("slideshow_image_scale", "0")
            .putInt("slideshow_interval", 1).putInt("slideshow_transition_duration", 50).commit()
        assertEquals(99, main.animationType.now())
        assertEquals(0, main.transitionType.now())
        assertEquals(ImageFilterType.IDENTITY, main.imageFilterType.now())
        assertEquals(ImageView.ScaleType.FIT_CENTER, main.imageScaleType.now())
        assertEquals(3_000L, main.animationDuration.now())
        assertEquals(10_000L, main.transitionDuration.now())
    }

    @Test
    fun albumPreferenceIsJson() {
        val value = SlideshowAlbumPreferenceValue("library", "42")
        // toJson and fromJson round-trip to an equal value, so the stored preference reads back
        // unchanged through the repository.
        assertEquals(value, SlideshowAlbumPreferenceValue.fromJson(value.toJson()))
        prefs.edit().putString("slideshow_album", value.toJson()).commit()
        assertEquals(value, main.slideshowAlbum.now())
        // Unset, broken or null JSON all read as "no library, all photos".
        for (json in listOf(null, "{}", "not json", "null")) {
            assertEquals(SlideshowAlbumPreferenceValue(null, null), SlideshowAlbumPreferenceValue.fromJson(json))
        }
    }
}
