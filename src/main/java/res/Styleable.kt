/*
 * Exposes the SlideshowView styleable array and its attribute indices, so view code can read its
 * XML attributes with obtainStyledAttributes.
 */
package res

import jp.welmerex.ValvoTia.R

/**
 * Styleable of the SlideshowView.
 */
object Styleable {
    @JvmField
    val SlideshowView: IntArray = R.styleable.SlideshowView
    /**
     * Each index is a position in the SlideshowView array above, passed to TypedArray getters.
     */
    const val SlideshowView_scaleType = R.styleable.SlideshowView_scaleType
    const val SlideshowView_animationType = R.styleable.SlideshowView_animationType
    const val SlideshowView_animationDuration = R.styleable.SlideshowView_animationDuration
    const val SlideshowView_transitionType = R.styleable.SlideshowView_transitionType
    const val SlideshowView_transitionFraction = R.styleable.SlideshowView_transitionFraction
}
