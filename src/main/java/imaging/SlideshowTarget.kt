package imaging

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import jp.welmerex.android.slideshow.SlideshowView

/** A Glide target of the view's size that hands the loaded image (null on failure) to the slideshow once. */
class SlideshowTarget(view: View, private val callback: SlideshowView.OnceCallback) :
    CustomTarget<Drawable>(view.width, view.height) {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = callback.deliver(resource)

    override fun onLoadFailed(errorDrawable: Drawable?) = callback.deliver(errorDrawable)

    override fun onLoadCleared(placeholder: Drawable?) {}
}
