/*
 * Color picker dialog for an RgbColorPreference that stores an Int color. onCreate takes the color
 * from saved state or from the preference. onBindDialogView shows it in a preview view and in the
 * picker, and keeps the preview following the picker. onDialogClosed saves the picked color if the
 * change listener accepts it.
 */
package app.preference.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.preference.PreferenceDialogFragmentCompat
import colorpicker.bind
import drawables.toBitmapDrawable
import jp.welmerex.android.preference.RgbColorPreference
import jp.welmerex.android.preference.widget.RgbColorPicker
import jp.welmerex.android.preference.widget.RgbColorView

class RgbColorPreferenceDialog : PreferenceDialogFragmentCompat() {
    private lateinit var picker: RgbColorPicker
    private var color = Color.BLACK

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        val colorView = view.findViewById<RgbColorView>(Id.colorView)
        // The safe call leaves a missing background as null; otherwise the background is replaced
        // by the result of toBitmapDrawable.
        colorView.background = colorView.background?.toBitmapDrawable(colorView.resources)
        // Set directly so the preview shows the starting color without depending on the picker's
        // callback.
        colorView.color = color

        picker = view.findViewById<RgbColorPicker>(Id.colorPicker).apply {
            bind { color, _ ->
                colorView.color = color
            }
            // Inside apply, a bare color would be the picker's own property, so the dialog's field
            // is named explicitly.
            color = this@RgbColorPreferenceDialog.color
        }
    }

    override fun onCreateDialogView(context: Context): View {
        return LayoutInflater.from(context).inflate(Layout.rgbColorPreferenceDialog, null, false)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val color = picker.color
            if (rgbColorPreference().callChangeListener(color)) {
                rgbColorPreference().color = color
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt is reached only with a restored bundle; a fresh dialog reads the preference
        // instead.
        color = savedInstanceState?.getInt(KEY_VALUE) ?: rgbColorPreference().color
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_VALUE, color)
    }

    private fun rgbColorPreference(): RgbColorPreference {
        return preference as RgbColorPreference
    }

    companion object {
        fun newInstance(key: String): RgbColorPreferenceDialog {
            return (RgbColorPreferenceDialog()).also {
                it.arguments = Bundle(1).also { args -> args.putString("key", key) }
            }
        }

        private const val KEY_VALUE = "RgbColorPreferenceDialogFragmentCompat.value"
    }
}
