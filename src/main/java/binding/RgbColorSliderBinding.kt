package binding

import jp.welmerex.android.preference.widget.RgbColorSlider

/**
 * Calls [listener] with the slider's color now and on every change.
 */
fun RgbColorSlider.bind(listener: (color: Int, fromUser: Boolean) -> Unit) {
    addColorListener(object : RgbColorSlider.ColorSliderListener {
        override fun onColorChanged(color: Int, fromUser: Boolean) = listener(color, fromUser)
    })
}
