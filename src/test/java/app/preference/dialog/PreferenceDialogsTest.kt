/*
 * Drives the three custom preference dialogs (digit, RGB colour and date) through a real AppCompat
 * activity. A settings fragment holds one preference of each type; each test clicks a preference,
 * takes the AlertDialog of the single PreferenceDialogFragmentCompat, changes its widgets and
 * presses OK, then reads the value back from the default SharedPreferences. The helpers run in the
 * order host, open, ok, and each drains the main looper, so the fragment transaction, the dialog
 * and the write have all happened before the next assertion.
 */
package app.preference.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.widget.DatePicker
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceManager
import jp.welmerex.ValvoTia.R
import jp.welmerex.android.preference.DatePreference
import jp.welmerex.android.preference.DigitPreference
import jp.welmerex.android.preference.RgbColorPreference
import jp.welmerex.android.preference.widget.DigitPicker
import jp.welmerex.android.preference.widget.RgbColorPicker
import jp.welmerex.android.preference.widget.RgbColorSlider
import jp.welmerex.android.preference.widget.RgbColorView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreferenceDialogsTest {
    /** A settings page holding one preference of each custom type. */
    class Screen : BasePreferenceFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val context = preferenceManager.context
            // Builds an AttributeSet from attribute/value string pairs, so each preference is
            // constructed as if it were inflated from XML with those attributes.
            fun attrs(vararg pairs: Pair<Int, String>) = Robolectric.buildAttributeSet()
                .apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()
            preferenceScreen = preferenceManager.createPreferenceScreen(context).apply {
                // With these attributes the picker shows a sign, two integer wheels, one fraction
                // wheel and the unit "s"; minValue 0.5 scales stored values to shown values, as
                // the digit test traces.
                addPreference(DigitPreference(context, attrs(R.attr.zeroPadded to "true",
                    R.attr.minDigits to "2", R.attr.maxDigits to "1", R.attr.minValue to "0.5",
                    R.attr.suffix to "s")).apply { key = "digit"; title = "Digit" })
                addPreference(RgbColorPreference(context).apply { key = "color"; title = "Color" })
                addPreference(DatePreference(context, attrs(R.attr.minYear to "2000",
                    R.attr.maxYear to "2030", android.R.attr.defaultValue to "01/31/2010"))
                    .apply { key = "date"; title = "Date" })
            }
        }
    }

    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun host(): Screen {
        // The values are committed before the fragment exists, so the digit and colour preferences
        // start from 5.25 and 0x80336699 instead of their defaults.
        prefs.edit().putFloat("digit", 5.25f).putInt("color", 0x80336699.toInt()).commit()
        // The AppCompat theme is set before setup, because AppCompat widgets and dialogs need an
        // AppCompat theme when the activity is created.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light) }.setup().get()
        return Screen().also {
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
            idle()
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Screen.open(key: String): AlertDialog {
        findPreference<Preference>(key)!!.performClick()
        idle()
        // single() fails the test if no dialog fragment, or more than one, is showing.
        return parentFragmentManager.fragments.filterIsInstance<PreferenceDialogFragmentCompat>()
            .single().requireDialog() as AlertDialog
    }

    private fun AlertDialog.ok() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Turns epoch milliseconds into [year, zero-based month, day] in the default time zone, which
     * matches DatePicker's month numbering.
     */
    private fun Long.date() = Calendar.getInstance().also { it.timeInMillis = this }
        .let { listOf(it[Calendar.YEAR], it[Calendar.MONTH], it[Calendar.DATE]) }

    @Test
    fun eachPreferenceOpensItsDialogAndOkStoresThePickedValue() {
        val screen = host()

        // Setting the picker to 7 stores 7 × minValue 0.5 = 3.5.
        screen.open("digit").apply { findViewById<DigitPicker>(R.id.digitPicker)!!.value = 7f }.ok()
        assertEquals(3.5f, prefs.getFloat("digit", 0f), 0f)

        screen.open("color").apply { findViewById<RgbColorPicker>(R.id.colorPicker)!!.color = Color.RED }.ok()
        assertEquals(Color.RED, prefs.getInt("color", 0))
        // Position 1 holds the colour preference, the second one added, and its row swatch must
        // show the new colour after OK.
        val row = screen.listView.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(Color.RED, row.findViewById<RgbColorView>(R.id.colorView).color)

        screen.open("date").apply { findViewById<DatePicker>(R.id.datePicker)!!.updateDate(2020, 4, 6) }.ok()
        assertEquals(listOf(2020, 4, 6), prefs.getLong("date", 0).date())
    }

    @Test
    fun digitDialogScalesByMinValueAndKeepsOnlyItsDigits() {
        val dialog = host().open("digit")
        val picker = dialog.findViewById<DigitPicker>(R.id.digitPicker)!!
        // 5.25 stored over minValue 0.5: two integer wheels, one fraction wheel, a sign and a unit
        assertEquals(10.5f, picker.value, 0f)
        assertEquals(listOf(true, 2, 1, "s"),
            listOf(picker.showSign, picker.digitsOfIntegerPart, picker.digitsOfFractionalPart,
                dialog.findViewById<TextView>(R.id.preferences_unit)!!.text.toString()))

        // the hundreds have no wheel and the second decimal is cut off
        picker.value = 123.45f
        assertEquals(23.4f, picker.value, 1e-4f)
        dialog.findViewById<NumberPicker>(R.id.preferences_sign)!!.value = 1
        assertEquals(-23.4f, picker.value, 1e-4f)

        dialog.ok()
        // OK stores the shown value times minValue: -23.4 × 0.5 = -11.7.
        assertEquals(-11.7f, prefs.getFloat("digit", 0f), 1e-4f)
    }

    @Test
    fun colorChannelsMakeTheColorAndBack() {
        val dialog = host().open("color")
        val red = dialog.findViewById<RgbColorSlider>(R.id.red_slider)!!
        // Alpha 0x80 is 128, and 128/255 is about 50.2 %, which the alpha bar shows as 50.
        val alpha = dialog.findViewById<SeekBar>(R.id.alpha_slider)!!
        // 0x80336699: the channels on the sliders, alpha in percent
        assertEquals(listOf(0x33, 0x66, 0x99, 50), listOf(red.progress,
            dialog.findViewById<RgbColorSlider>(R.id.green_slider)!!.progress,
            dialog.findViewById<RgbColorSlider>(R.id.blue_slider)!!.progress, alpha.progress))

        // The key increments are read from the widgets, so the test holds for whatever step size
        // they use; one DPAD press moves each bar by one step.
        val redStep = red.keyProgressIncrement
        val alphaStep = alpha.keyProgressIncrement
        red.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        alpha.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        // The alpha percent is converted back to 0–255 rounding up; with a step of 1, (49 × 255 +
        // 99) / 100 = 12594 / 100 = 125.
        val expected = Color.argb(((50 - alphaStep) * 255 + 99) / 100, 0x33 + redStep, 0x66, 0x99)
        // The colour set back on the bar keeps the percent that the user chose.
        assertEquals(50 - alphaStep, alpha.progress)
        assertEquals(expected, dialog.findViewById<RgbColorPicker>(R.id.colorPicker)!!.color)
        assertEquals(expected, dialog.findViewById<RgbColorView>(R.id.colorView)!!.color)
        assertEquals("${0x33 + redStep}", dialog.findViewById<TextView>(R.id.red_value)!!.text.toString())

        dialog.ok()
        assertEquals(expected, prefs.getInt("color", 0))
    }

    @Test
    fun dateDialogKeepsToItsYearsAndRoundTrips() {
        val screen = host()
        val dialog = screen.open("date")
        var picker = dialog.findViewById<DatePicker>(R.id.datePicker)!!
        // the default "01/31/2010" is shown, within January 2000 to December 2030
        assertEquals(listOf(2010, 0, 31), listOf(picker.year, picker.month, picker.dayOfMonth))
        // minYear 2000 and maxYear 2030 become the picker's bounds, 1 January 2000 and 31 December
        // 2030.
        assertEquals(listOf(2000, 0, 1), picker.minDate.date())
        assertEquals(listOf(2030, 11, 31), picker.maxDate.date())

        // 2040 lies past maxDate, so the picker clamps it to 31 December 2030, and that is the
        // date OK stores.
        picker.updateDate(2040, 5, 1)
        dialog.ok()
        assertEquals(listOf(2030, 11, 31), prefs.getLong("date", 0).date())

        // Reopening shows the stored date, not the default 01/31/2010.
        picker = screen.open("date").findViewById(R.id.datePicker)!!
        assertEquals(listOf(2030, 11, 31), listOf(picker.year, picker.month, picker.dayOfMonth))
    }
}
