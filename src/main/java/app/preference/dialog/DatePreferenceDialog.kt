/*
 * Date picker dialog for a DatePreference that holds a millisecond timestamp. onCreate takes the
 * starting timestamp from saved state or from the preference. onBindDialogView limits the picker
 * to January 1 of minYear through December 31 of maxYear and shows that date. onDialogClosed turns
 * the chosen date back into a timestamp and stores it if the change listener accepts it.
 */
package app.preference.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import androidx.preference.PreferenceDialogFragmentCompat
import java.util.Calendar
import jp.welmerex.android.preference.DatePreference

class DatePreferenceDialog : PreferenceDialogFragmentCompat() {
    private lateinit var picker: DatePicker
    private var timestamp: Long = 0

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        val calendar = Calendar.getInstance()

        picker = view.findViewById<DatePicker>(Id.datePicker).apply {
            // Calendar.getInstance starts at the current moment and set changes only year, month
            // and day, so both bounds keep the current time of day.
            calendar.set(datePreference().minYear, Calendar.JANUARY, 1)
            minDate = calendar.timeInMillis
            calendar.set(datePreference().maxYear, Calendar.DECEMBER, 31)
            maxDate = calendar.timeInMillis
        }
        // Reuses the same calendar to split the stored timestamp into year, month and day; a
        // timestamp of 0 gives the epoch date in the default time zone.
        calendar.timeInMillis = timestamp

        picker.init(
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DATE],
            null
        )
    }

    override fun onCreateDialogView(context: Context): View {
        return LayoutInflater.from(context).inflate(Layout.datePreferenceDialog, null, false)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val calendar = Calendar.getInstance()
            // Only the date fields are set, so the stored timestamp carries the current time of
            // day rather than midnight.
            calendar.set(picker.year, picker.month, picker.dayOfMonth)
            val timestamp = calendar.timeInMillis
            if (datePreference().callChangeListener(timestamp)) {
                datePreference().timestamp = timestamp
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        timestamp = savedInstanceState?.getLong(KEY_VALUE) ?: datePreference().timestamp
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(KEY_VALUE, timestamp)
    }

    private fun datePreference(): DatePreference {
        return preference as DatePreference
    }

    companion object {
        fun newInstance(key: String): DatePreferenceDialog {
            return (DatePreferenceDialog()).also {
                it.arguments = Bundle(1).also { args -> args.putString("key", key) }
            }
        }

        private const val KEY_VALUE = "DatePreferenceDialogFragmentCompat.value"
    }
}
