package colorpicker

import jp.welmerex.android.preference.widget.RgbColorPicker

/**
 * Calls [listener] with the picker's color now and on every change.
 */
fun RgbColorPicker.bind(listener: (color: Int, fromUser: Boolean) -> Unit) {
    addListener(object : RgbColorPicker.ColorPickerListener {
        override fun onColorChanged(color: Int, fromUser: Boolean) = listener(color, fromUser)
    })
}
