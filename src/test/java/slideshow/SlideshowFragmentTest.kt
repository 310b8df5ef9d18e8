package slideshow

import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Looper
import android.provider.MediaStore
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.valvotia.android.apps.music.slideshow.util.SlideshowAlbumPreferenceValue
import jp.welmerex.ValvoTia.R
import jp.welmerex.android.slideshow.SlideshowView
import mediastore.slideshow.PhotoItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import stubs.mediastore.MediaStoreStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SlideshowFragmentTest {
    @Test
    fun pagesThroughTheChosenFolderWithTheChosenFilter() {
        // The slides animate without end: frames run only as the test moves the clock on.
        ShadowChoreographer.setPaused(true)
        // A new Application each test: the view-model factory and Glide must not keep an earlier test's one.
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Glide.tearDown()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup().get()
        val city = MediaStoreStandIn.install(activity).bucketId("City").toString()
        val library = "com.valvotia.android.apps.music.mediastore.slideshow.MediaStoreSlideshowLibrary"
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("slideshow_album", SlideshowAlbumPreferenceValue(library, city).toJson())
            .putString("slideshow_image_filter", "2").putInt("slideshow_interval", 5).commit()
        val photos = activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf("_id", "_display_name"), "bucket_id=?", arrayOf(city), "_id")!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toList()
        }
        assertEquals(setOf("Night.png", "Skyline.png"), photos.map { it.second }.toSet())

        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, SlideshowFragment()).commitNow()
        // The playback service announces the track now playing.
        activity.sendBroadcast(Intent("com.valvotia.android.apps.music.metachanged").putExtra("track", "Harbor Lights")
            .putExtra("artist", "The Harbor Lights").putExtra("album", "Evening Tide"))
        val slideshow = activity.findViewById<SlideshowView>(R.id.slideshow_view)
        val image = slideshow.getChildAt(0) as ImageView
        // Settings, photos and images are read on background threads: real time passes too.
        fun shownAfter(millis: Long): String? {
            repeat((millis / 100).toInt()) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            return (image.tag as PhotoItem?)?.key
        }
        // No slide runs before the first photo is shown: the clock may move on while the list loads.
        var waited = 0
        while (shownAfter(100) == null && waited++ < 1000) Thread.sleep(20)
        // The image comes through Glide, whose answer waits behind the next frame's layout: the clock
        // moves a frame at a time, well within the first slide's 5 s.
        waited = 0
        while (image.drawable == null && waited++ < 200) Thread.sleep(20).also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

        assertNotNull(image.drawable)
        fun next(): String? {
            val shown = image.tag
            var steps = 0
            while (image.tag == shown && steps++ < 300) shownAfter(100)
            return shownAfter(0)
        }
        assertEquals(photos[0].first, shownAfter(0))
        assertEquals(photos[1].first, next())
        assertEquals(photos[0].first, next())
        // The chosen interval (5 s) is the slide's duration.
        assertEquals(5000L, slideshow.animationDuration)
        val grey = ColorMatrix().apply { setSaturation(0f) }.array
        val filter = ColorMatrix().also { (slideshow.colorFilter as ColorMatrixColorFilter).getColorMatrix(it) }
        assertArrayEquals(grey, filter.array, 0f)
    }
}
