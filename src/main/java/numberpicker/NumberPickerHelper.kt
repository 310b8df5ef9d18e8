package numberpicker

import android.widget.EditText
import android.widget.NumberPicker
import androidx.core.view.children

object NumberPickerHelper {
    /**
     * Lets the picker's text field show the formatter's text before the wheel is first turned: the
     * field's own input filter drops text that is not a number.
     */
    fun refreshFormatter(picker: NumberPicker) {
        picker.children.filterIsInstance<EditText>().forEach { it.filters = emptyArray() }
    }
}
