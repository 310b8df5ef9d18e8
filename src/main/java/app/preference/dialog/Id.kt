/*
 * Gathers the view ids of the date, digit and color preference dialogs from the app's R class as
 * constants in one object.
 */
package app.preference.dialog

import jp.welmerex.ValvoTia.R

/**
 * View ids of the preference dialogs and their widgets.
 */
object Id {
    const val datePicker = R.id.datePicker
    const val digitPicker = R.id.digitPicker
    const val colorView = R.id.colorView
    const val colorPicker = R.id.colorPicker

    /**
     * Ids of the views a number is shown in: sign, integer part, decimal point, fractional part
     * and unit.
     */
    const val preferences_sign = R.id.preferences_sign
    const val preferences_integer_part = R.id.preferences_integer_part
    const val preferences_decimal_point = R.id.preferences_decimal_point
    const val preferences_fractional_part = R.id.preferences_fractional_part
    const val preferences_unit = R.id.preferences_unit

    /**
     * One slider, label and value view per channel, and each group of four runs red, green, blue,
     * alpha.
     */
    const val red_slider = R.id.red_slider
    const val green_slider = R.id.green_slider
    const val blue_slider = R.id.blue_slider
    const val alpha_slider = R.id.alpha_slider
    const val red_label = R.id.red_label
    const val green_label = R.id.green_label
    const val blue_label = R.id.blue_label
    const val alpha_label = R.id.alpha_label
    const val red_value = R.id.red_value
    const val green_value = R.id.green_value
    const val blue_value = R.id.blue_value
    const val alpha_value = R.id.alpha_value
}
