/*
 * Number-entry dialog for a DigitPreference that stores a Float. onCreate takes the value from
 * saved state or from the preference. onBindDialogView configures the DigitPicker from the
 * preference's settings and shows the value scaled by minValue. onDialogClosed scales the picked
 * number back and saves it if the change listener accepts it.
 */
package app.preference.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.preference.PreferenceDialogFragmentCompat
import jp.welmerex.android.preference.DigitPreference
import jp.welmerex.android.preference.widget.DigitPicker

class DigitPreferenceDialog : PreferenceDialogFragmentCompat() {
    private lateinit var picker: DigitPicker
    private var value: Float = 0f

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        picker = view.findViewById<DigitPicker>(Id.digitPicker).apply {
            showSign = digitPreference().zeroPadded
            digitsOfIntegerPart = digitPreference().minDigits
            digitsOfFractionalPart = digitPreference().maxDigits
            unit = digitPreference().suffix
        }.also {
            // The stored value is shown divided by the preference's factor unless that factor is zero
            it.value = if (digitPreference().minValue == 0f) value else value / digitPreference().minValue
        }
    }

    override fun onCreateDialogView(context: Context): View {
        return LayoutInflater.from(context).inflate(Layout.digitPreferenceDialog, null, false)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            // This is the inverse of the scaling in onBindDialogView: with minValue 10, a stored
            // 50 is shown as 5 and picking 7 stores 70; with minValue 0 the number passes through
            // unchanged.
            value = if (digitPreference().minValue != 0f) picker.value * digitPreference().minValue else picker.value
            // The field is updated before the listener is asked, so it holds the picked value even
            // when the listener rejects it.
            if (digitPreference().callChangeListener(value)) {
                digitPreference().value = value
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored bundle takes precedence, and only a fresh dialog reads the preference.
        value = savedInstanceState?.getFloat(KEY_VALUE) ?: digitPreference().value
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putFloat(KEY_VALUE, value)
    }

    private fun digitPreference(): DigitPreference {
        return preference as DigitPreference
    }

    companion object {
        fun newInstance(key: String): DigitPreferenceDialog {
            return (DigitPreferenceDialog()).also {
                it.arguments = Bundle(1).also { args -> args.putString("key", key) }
            }
        }

        private const val KEY_VALUE = "DigitPreferenceDialogFragmentCompat.value"
    }
}
