package app.preference.dialog

import jp.welmerex.ValvoTia.R

/**
 * Layout of the DigitPicker's wheels.
 */
object Layout2 {
    const val preferences_digit_picker = R.layout.preferences_digit_picker
}
