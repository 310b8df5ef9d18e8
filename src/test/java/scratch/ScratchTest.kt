package scratch

import android.graphics.drawable.Drawable
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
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
        org.robolectric.shadows.ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light) }.setup().get()
        MediaStoreStandIn.install(activity)
        val f = androidx.fragment.app.Fragment()
        activity.supportFragmentManager.beginTransaction().add(f, "x").commitNow()
        app.main.GlideHelper.withFragment(f).loadFromString("content://media/external/images/media/5").listener(object : RequestListener<Any> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Any>, isFirstResource: Boolean): Boolean { println("FAILED"); e?.logRootCauses("X"); e?.printStackTrace(System.out); return false }
            override fun onResourceReady(resource: Any, model: Any, target: Target<Any>?, dataSource: DataSource, isFirstResource: Boolean): Boolean { println("READY $resource"); return false }
        }).into<CustomTarget<Drawable>>(object : CustomTarget<Drawable>(320, 414) {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) { println("target $resource") }
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
        repeat(50) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        println("done")
    }
}
