package scratch

import android.os.Looper
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.paging.PagingData
import jp.welmerex.android.slideshow.SlideshowView
import mediastore.slideshow.MediaStoreSlideshowLibrary
import mediastore.slideshow.PhotoItem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.mediastore.MediaStoreStandIn

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @Test
    fun run() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light) }.setup().get()
        val store = MediaStoreStandIn.install(activity)
        val lib = MediaStoreSlideshowLibrary(activity, activity.contentResolver)
        val view = activity.layoutInflater.inflate(jp.welmerex.ValvoTia.R.layout.fragment_slideshow, null) as SlideshowView
        activity.setContentView(view)
        var n = 0
        view.setImageLoader { item, cb -> n++; if (n == 400) { Exception("here").printStackTrace(System.out); throw RuntimeException("stop") }; println("load $item t=${android.os.SystemClock.uptimeMillis()} scale=${android.animation.ValueAnimator.getDurationScale()} dur=${view.animationDuration}"); cb.deliver(null) }
        lib.loadAlbums(20, null).observe(activity) { println("albums $it") }
        lib.loadAlbumPhotos(store.bucketId("City").toString(), 20, null).observe(activity, Observer<PagingData<PhotoItem>> {
            println("photos $it"); view.submitList(activity.lifecycle, it) })
        view.setAnimationDuration(1000)
        view.start()
        for (i in 0 until 20) { println("iter $i t=${android.os.SystemClock.uptimeMillis()}"); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); Thread.sleep(20) }
        val iv = view.getChildAt(0) as ImageView
        println("tag ${iv.tag} size ${view.width}x${view.height}")
    }
}
