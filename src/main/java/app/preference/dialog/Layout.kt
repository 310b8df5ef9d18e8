package app.preference.dialog

import jp.welmerex.ValvoTia.R

/**
 * Layouts of the preference dialogs, of the color preference's swatch and of the DigitPicker's
 * wheels.
 */
object Layout {
    const val datePreferenceDialog = R.layout.preference_dialog_date
    const val digitPreferenceDialog = R.layout.preference_dialog_digit
    const val rgbColorPreferenceDialog = R.layout.preference_dialog_rgb_color
    const val rgbColor = R.layout.preference_widget_rgb_color
    const val digitPicker = R.layout.preferences_digit_picker
}
