/*
 * Backs a dialog preference that holds one float. The value arrives through onSetInitialValue,
 * which reads the persisted float, or through onRestoreInstanceState, and both go through
 * setValue, which updates currentValue, persists it and notifies dependents when their disable
 * state flips. A non-persistent preference keeps its value across state saves in a SavedState
 * parcel.
 */
package com.belvelio.android.picker

import android.content.Context
import android.content.res.TypedArray
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import androidx.preference.DialogPreference
import androidx.preference.Preference
import jp.welmerex.ValvoTia.R

class NumberPickerPreference @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = R.attr.numberPickerPreferenceStyle,
        defStyleRes: Int = 0) : DialogPreference(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * The parcel holds the superclass data followed by one float, and the Parcel constructor reads
     * them back in that same order.
     */
    private class SavedState : Preference.BaseSavedState {
        var value: Float = 0f

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeFloat(value)
        }

        constructor(source: Parcel) : super(source) {
            value = source.readFloat()
        }

        constructor(parcelable: Parcelable?) : super(parcelable)

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object

    var currentValue: Float = 0f
        private set

    val defaultValue: Float

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference, defStyleAttr, defStyleRes)
        // The attribute is optional, so defaultValue is 0f when it is absent.
        defaultValue = if (array.hasValue(R.styleable.NumberPickerPreference_dialog_default_value)) array.getFloat(R.styleable.NumberPickerPreference_dialog_default_value, 0f) else 0f
        array.recycle()
    }

    fun setValue(value: Float) {
        // This is read before the value changes so the later comparison can spot a flip. For
        // example, false before and true after sends one notification with true.
        val wasBlocking = shouldDisableDependents()

        currentValue = value
        persistFloat(value)

        // Notify dependents only when the disable state actually changed.
        val isBlocking = shouldDisableDependents()
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking)
        }
    }

    /**
     * Returning a Float here lets onSetInitialValue accept the default, since any other type falls
     * back to 0f there.
     */
    override fun onGetDefaultValue(array: TypedArray, index: Int): Any {
        return array.getFloat(index, 0f)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state == null || state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)
        val value = state.value
        setValue(value)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val parcelable = super.onSaveInstanceState()
        // A persistent preference gets its value back from storage, so only a non-persistent one
        // needs currentValue in the saved state.
        if (this.isPersistent) {
            return parcelable
        }

        val value = SavedState(parcelable)
        value.value = currentValue
        return value
    }

    override fun shouldDisableDependents(): Boolean {
        return super.shouldDisableDependents()
    }

    override fun onSetInitialValue(initialValue: Any?) {
        val number = if (initialValue is Float) initialValue else 0f
        setValue(getPersistedFloat(number))
    }
}
