/*
 * Shows a number as a row of NumberPicker wheels: an optional sign wheel, one 0–9 wheel per
 * integer digit, a decimal point, one 0–9 wheel per fractional digit and a unit label, all
 * inflated from one layout. The init block finds each child view and then applies the matching XML
 * attribute. The value property reads all the wheels into one Float and spreads a Float back over
 * them, so the digit counts decide how much of a value can be shown. The digit counts, the sign
 * flag and the value are saved and restored together through SavedState.
 */
package jp.welmerex.android.preference.widget

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.forEachIndexed
import app.preference.dialog.Id
import app.preference.dialog.Layout
import app.preference.dialog.Styleable
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import logging.Logger
import numberpicker.NumberPickerHelper

class DigitPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val signPicker: NumberPicker
    private val integerPart: LinearLayout
    private val decimalPointView: TextView
    private val fractionalPart: LinearLayout
    private val unitView: TextView

    /**
     * One shared listener instance is attached to the sign wheel and to every digit wheel created
     * later, so a change on any wheel goes through onValueChanged.
     */
    private val valueChangeListener: NumberPicker.OnValueChangeListener =
        NumberPicker.OnValueChangeListener(this::onValueChanged)

    /**
     * The label is only rewritten when the text actually changes; assigning it in init relies on
     * unitView having been found first.
     */
    var unit: String? = null
        set(value) {
            if (field != value) {
                field = value
                unitView.text = value
            }
        }

    init {
        LayoutInflater.from(context).inflate(Layout.digitPicker, this, true)

        // The wheel has two positions, 0 for positive and 1 for negative, and it starts hidden
        // until showSign turns it on.
        signPicker = findViewById<NumberPicker>(Id.preferences_sign).apply {
            minValue = 0
            maxValue = 1
            value = 0
            visibility = View.GONE
            setFormatter(this@DigitPicker::signFormatter)
            NumberPickerHelper.refreshFormatter(this)
            setOnValueChangedListener(valueChangeListener)
        }

        // Each attribute block runs only after the views it touches are found, because the
        // property setters write to those views.
        context.obtainStyledAttributes(attrs, Styleable.DigitPicker, defStyleAttr, 0).run {
            if (hasValue(Styleable.DigitPicker_showSign)) {
                showSign = getBoolean(Styleable.DigitPicker_showSign, showSign)
            }
            recycle()
        }

        integerPart = findViewById(Id.preferences_integer_part)
        context.obtainStyledAttributes(attrs, Styleable.DigitPicker, defStyleAttr, 0).run {
            if (hasValue(Styleable.DigitPicker_digitsOfIntegerPart)) {
                digitsOfIntegerPart = getInt(
                    Styleable.DigitPicker_digitsOfIntegerPart,
                    digitsOfIntegerPart
                )
            }
            recycle()
        }

        decimalPointView = findViewById<TextView>(Id.preferences_decimal_point).apply {
            visibility = View.GONE
        }

        fractionalPart = findViewById(Id.preferences_fractional_part)
        context.obtainStyledAttributes(attrs, Styleable.DigitPicker, defStyleAttr, 0).run {
            if (hasValue(Styleable.DigitPicker_digitsOfFractionalPart)) {
                digitsOfFractionalPart = getInt(
                    Styleable.DigitPicker_digitsOfFractionalPart,
                    digitsOfFractionalPart
                )
            }
            recycle()
        }

        unitView = findViewById(Id.preferences_unit)
        context.obtainStyledAttributes(attrs, Styleable.DigitPicker, defStyleAttr, 0).run {
            if (hasValue(Styleable.DigitPicker_unit)) {
                unit = getString(Styleable.DigitPicker_unit)
            }
            recycle()
        }

        // The value attribute is read last so that the digit wheels it fills already exist.
        context.obtainStyledAttributes(attrs, Styleable.DigitPicker, defStyleAttr, 0).run {
            if (hasValue(Styleable.DigitPicker_value)) {
                value = getFloat(Styleable.DigitPicker_value, value)
            }
            recycle()
        }
    }

    private fun onValueChanged(picker: NumberPicker, oldValue: Int, newValue: Int) {
        Logger.log("value changed")
        val value = value
        for (listener in changeListeners) {
            throw NullPointerException()
        }
    }

    private val changeListeners = CopyOnWriteArrayList<Any>()

    /**
     * Reads and sets the number of integer wheels; wheels are added and removed at index 0, the
     * most significant end, so the low-order digits keep their wheels and values.
     */
    var digitsOfIntegerPart: Int
        get() = integerPart.childCount
        set(value) {
            // A negative count is rejected with IllegalArgumentException; 0 leaves no integer
            // wheels.
            require(value >= 0) { "digits must be greater than or equal to 0: $value" }
            if (value < integerPart.childCount) {
                for (i in 0 until integerPart.childCount - value) {
                    integerPart.removeViewAt(0)
                }
            } else if (value > integerPart.childCount) {
                for (i in 0 until value - integerPart.childCount) {
                    integerPart.addView(
                        NumberPicker(context).apply {
                            minValue = 0
                            maxValue = 9
                            setOnValueChangedListener(valueChangeListener)
                        },
                        0,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            0F
                        ).apply {
                            gravity = Gravity.CENTER_VERTICAL
                        }
                    )
                }
            }
        }

    /**
     * Reads and sets the number of fractional wheels; wheels are added and removed at the right
     * end, so the digits nearest the point stay.
     */
    var digitsOfFractionalPart: Int
        get() = fractionalPart.childCount
        set(value) {
            require(value >= 0) { "digits must be greater than or equal to 0: $value" }
            if (value < fractionalPart.childCount) {
                for (i in 0 until fractionalPart.childCount - value) {
                    fractionalPart.removeViewAt(fractionalPart.childCount - 1)
                }
            } else if (value > fractionalPart.childCount) {
                for (i in 0 until value - fractionalPart.childCount) {
                    fractionalPart.addView(
                        NumberPicker(context).apply {
                            minValue = 0
                            maxValue = 9
                            setOnValueChangedListener(valueChangeListener)
                        },
                        fractionalPart.childCount,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            0F
                        ).apply {
                            gravity = Gravity.CENTER_VERTICAL
                        }
                    )
                }
            }
            // The decimal point is shown only while at least one fractional wheel exists.
            decimalPointView.visibility = if (fractionalPart.childCount > 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

    /**
     * The sign wheel's visibility is the only state behind this flag; hiding it does not reset its
     * position.
     */
    var showSign: Boolean
        get() = signPicker.visibility == View.VISIBLE
        set(value) {
            signPicker.visibility = if (value) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

    var value: Float
        get() {
            // Example: sign wheel at 1, integer wheels 1,2,3 and fractional wheels 4,5 give (123 +
            // 0.45) × -1 = -123.45.
            val sign = if (signPicker.value == 0) 1 else -1
            // Integer digits are weighted from the rightmost picker leftwards
            val integer = integerPart.children.toList().reversed().mapIndexed { index, picker ->
                var weight = 1F
                // After reversing, index 0 is the ones digit, so weight is 10 to the power of
                // index: 3×1 + 2×10 + 1×100 = 123.
                repeat(index) { weight *= 10F }
                weight * (picker as NumberPicker).value
            }.sum()
            val fractional = fractionalPart.children.mapIndexed { index, picker ->
                var weight = 1F
                // The first fractional wheel weighs 0.1, the second 0.01, and so on.
                repeat(index + 1) { weight /= 10F }
                weight * (picker as NumberPicker).value
            }.sum()
            return (integer + fractional) * sign
        }
        set(value) {
            // Zero, including -0F, is shown with the plus sign.
            signPicker.value = if (value >= 0F) 0 else 1
            // The absolute value is written as plain decimal text so each digit can be read by its
            // position relative to the point.
            val valueText = abs(value).toBigDecimal().toPlainString()
            // With no point in the text, the point is treated as lying just after the last
            // character.
            val indexOfPoint = valueText.indexOf('.').let { if (it < 0) valueText.length else it }
            // Example: 12.5 with three integer wheels gives text "12.5" and a point at 2; the
            // wheels from the right take '2', '1', then 0 because position -1 is before the text.
            // With 1234 and three wheels, only 234 would show.
            integerPart.children.toList().reversed().forEachIndexed { index, picker ->
                (picker as NumberPicker).value = (indexOfPoint - index - 1).let {
                    if (it < 0) {
                        0
                    } else {
                        valueText[it] - '0'
                    }
                }
            }
            // With two fractional wheels and "12.5", the first takes '5' at position 3 and the
            // second gets 0 because position 4 is past the end; any extra digits are cut off, not
            // rounded.
            fractionalPart.forEachIndexed { index, picker ->
                (picker as NumberPicker).value = (index + indexOfPoint + 1).let {
                    if (it < valueText.length) {
                        valueText[it] - '0'
                    } else {
                        0
                    }
                }
            }
        }

    /**
     * Anything other than this class's SavedState goes straight to the superclass.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)
        showSign = state.showSign
        // The digit counts are restored before the value so the value is spread over the right
        // number of wheels.
        digitsOfIntegerPart = state.integerDigits
        digitsOfFractionalPart = state.fractionalDigits
        value = state.value
    }

    override fun onSaveInstanceState(): Parcelable {
        return SavedState(super.onSaveInstanceState()).apply {
            showSign = this@DigitPicker.showSign
            integerDigits = digitsOfIntegerPart
            fractionalDigits = digitsOfFractionalPart
            value = this@DigitPicker.value
        }
    }

    /**
     * Labels the two sign wheel positions: 0 as "+" and 1 as "-".
     */
    private fun signFormatter(index: Int) = if (index == 0) "+" else "-"

    /**
     * Carries the sign visibility, both digit counts and the value across a save and restore.
     */
    private class SavedState : BaseSavedState {
        var showSign: Boolean = false
        var integerDigits: Int = 0
        var fractionalDigits: Int = 0
        var value: Float = 0F

        constructor(superState: Parcelable?) : super(superState)
        /**
         * The fields are read in the same order writeToParcel writes them: the sign flag as an
         * int, the two counts, then the value.
         */
        constructor(source: Parcel) : super(source) {
            showSign = source.readInt() != 0
            integerDigits = source.readInt()
            fractionalDigits = source.readInt()
            value = source.readFloat()
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel?, flags: Int) {
            super.writeToParcel(out, flags)
            // The sign flag is stored as 1 or 0 because it is written with writeInt.
            out?.writeInt(if (showSign) 1 else 0)
            out?.writeInt(integerDigits)
            out?.writeInt(fractionalDigits)
            out?.writeFloat(value)
        }

        /**
         * Named CREATOR so Parcelable can rebuild SavedState from a Parcel through this companion.
         */
        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                return SavedState(parcel)
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
