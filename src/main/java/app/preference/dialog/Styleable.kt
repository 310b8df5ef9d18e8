/*
 * Gathers the app's styleable attribute arrays and their index constants for the date and digit
 * preferences, the digit picker and the color widgets. Each IntArray is what
 * obtainStyledAttributes takes, and each Int is the position of one attribute in the TypedArray
 * that call returns.
 */
package app.preference.dialog

import jp.welmerex.ValvoTia.R

/**
 * Styleables of the preferences and their widgets.
 */
object Styleable {
    /**
     * Kotlin cannot make an array const, so the attribute sets are plain vals while their indices
     * are const.
     */
    val DatePreference: IntArray = R.styleable.DatePreference
    /**
     * An index is only meaningful in a TypedArray obtained with its own array, which here is
     * DatePreference.
     */
    const val DatePreference_minYear = R.styleable.DatePreference_minYear
    const val DatePreference_maxYear = R.styleable.DatePreference_maxYear

    val DigitPreference: IntArray = R.styleable.DigitPreference
    const val DigitPreference_zeroPadded = R.styleable.DigitPreference_zeroPadded
    const val DigitPreference_minDigits = R.styleable.DigitPreference_minDigits
    const val DigitPreference_maxDigits = R.styleable.DigitPreference_maxDigits
    const val DigitPreference_minValue = R.styleable.DigitPreference_minValue
    const val DigitPreference_suffix = R.styleable.DigitPreference_suffix

    val DigitPicker: IntArray = R.styleable.DigitPicker
    const val DigitPicker_showSign = R.styleable.DigitPicker_showSign
    const val DigitPicker_digitsOfIntegerPart = R.styleable.DigitPicker_digitsOfIntegerPart
    const val DigitPicker_digitsOfFractionalPart = R.styleable.DigitPicker_digitsOfFractionalPart
    const val DigitPicker_unit = R.styleable.DigitPicker_unit
    const val DigitPicker_value = R.styleable.DigitPicker_value

    val RgbColorPicker: IntArray = R.styleable.RgbColorPicker
    const val RgbColorPicker_color = R.styleable.RgbColorPicker_color

    val RgbColorSlider: IntArray = R.styleable.RgbColorSlider
    const val RgbColorSlider_variable = R.styleable.RgbColorSlider_variable
    const val RgbColorSlider_width = R.styleable.RgbColorSlider_width
    const val RgbColorSlider_borderColor = R.styleable.RgbColorSlider_borderColor
    const val RgbColorSlider_height = R.styleable.RgbColorSlider_height

    val RgbColorView: IntArray = R.styleable.RgbColorView
    const val RgbColorView_color = R.styleable.RgbColorView_color
}
