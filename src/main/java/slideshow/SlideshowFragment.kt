/*
 * Shows a SlideshowView whose items and display settings come from MediaViewModel. onViewCreated
 * installs an image loader: for each SlideshowEntry it waits for layout, picks a URL for that size
 * and loads it through Glide into a SlideshowTarget. Each LiveData is then observed with the view
 * lifecycle and feeds one view setter. The slideshow is started last.
 */
package slideshow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.diff.SlideshowEntry
import app.main.GlideHelper
import app.ui.BaseListFragment
import imaging.SlideshowTarget
import jp.welmerex.ValvoTia.R
import jp.welmerex.android.slideshow.SlideshowView
import logging.Logger
import lyrics.SongParcel
import util.LayoutCallback

class SlideshowFragment : BaseListFragment() {

	/**
	 * Assigned in onViewCreated, so any use before then throws because it is lateinit.
	 */
	private lateinit var slideshowView: SlideshowView
	private val viewModel: MediaViewModel by viewModels()
	private var lyrics: SongParcel? = null

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_slideshow, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		slideshowView = view.findViewById(R.id.slideshow_view)

		val glide = GlideHelper.withFragment(this)

		// Items that are not SlideshowEntry are skipped, and no image is loaded for them.
		slideshowView.setImageLoader { image, target ->
			if (image is SlideshowEntry) {
				// Wait for the view's size before picking the image URL
				LayoutCallback.whenLaidOut(slideshowView) { size ->
					val url = image.getLabel(size)
					val viewTarget = SlideshowTarget(slideshowView, target)
					glide.loadFromString(url).into<SlideshowTarget>(viewTarget)
				}
			}
		}

		// viewModel
		viewModel.libraryStatus.observe(viewLifecycleOwner) { Logger.log("source status: $it") }
		viewModel.title.observe(viewLifecycleOwner) { Logger.log("album changed: $it") }
		viewModel.photos.observe(viewLifecycleOwner) {
			Logger.log("show photos: $it")
			// Each list emitted is logged and then submitted, taking the place of the view's
			// items.
			slideshowView.submitList(viewLifecycleOwner.lifecycle, it)
		}

		viewModel.scaleType.observe(viewLifecycleOwner) { slideshowView.setScaleType(it) }
		viewModel.colorFilters.observe(viewLifecycleOwner) { slideshowView.setColorFilter(it) }
		viewModel.animationType.observe(viewLifecycleOwner) { slideshowView.setAnimationType(it) }
		viewModel.transitionType.observe(viewLifecycleOwner) { slideshowView.setTransitionType(it) }
		// The pair holds the animation duration first and the transition fraction second.
		viewModel.animationTiming.observe(viewLifecycleOwner) { state ->
			slideshowView.setAnimationDuration(state.first)
			slideshowView.setTransitionFraction(state.second)
		}

		slideshowView.start()
	}

	fun setLyrics(v: SongParcel?) {
		// Only stored here. Nothing in this class reads it.
		lyrics = v
	}
}
