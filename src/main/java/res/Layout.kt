package res

import jp.welmerex.ValvoTia.R

/**
 * Layout of the RgbColorPicker's sliders.
 */
object Layout {
    const val rgb_color_picker = R.layout.rgb_color_picker
}
