package jp.welmerex.android.preference

import android.content.Context
import android.content.res.TypedArray
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import androidx.preference.DialogPreference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

open class DatePreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = app.preference.dialog.DialogDefaults.defStyleAttr,
    defStyleRes: Int = 0
) : DialogPreference(context, attrs, defStyleAttr, defStyleRes) {

    val minYear: Int
    val maxYear: Int

    init {
        val a = context.obtainStyledAttributes(
            attrs,
            app.preference.dialog.Styleable.DatePreference,
            defStyleAttr,
            defStyleRes
        )

        minYear = if (a.hasValue(app.preference.dialog.Styleable.DatePreference_minYear)) {
            a.getInt(
                app.preference.dialog.Styleable.DatePreference_minYear,
                1900
            )
        } else {
            1900
        }
        maxYear = if (a.hasValue(app.preference.dialog.Styleable.DatePreference_maxYear)) {
            a.getInt(
                app.preference.dialog.Styleable.DatePreference_maxYear,
                2100
            )
        } else {
            2100
        }

        // Recycle only after both attributes are read. The TypedArray must not be used afterwards.
        a.recycle()
    }

    var timestamp: Long = 0
        set(value) {
            // notifyDependencyChange is called only when shouldDisableDependents() returns a
            // different result after the change, so an assignment that leaves it unchanged makes no
            // notifyDependencyChange call.
            val wasBlocking = shouldDisableDependents()
            field = value
            // persistLong receives every new value, including restored and default ones.
            persistLong(value)
            val isBlocking = shouldDisableDependents()
            if (isBlocking != wasBlocking) {
                notifyDependencyChange(isBlocking)
            }
        }

    override fun onGetDefaultValue(array: TypedArray, index: Int): Any? {
        // getInteger throws UnsupportedOperationException when the attribute is present but not an
        // integer. An absent attribute gives 0.
        return try {
            array.getInteger(index, 0).toLong()
        } catch (e: UnsupportedOperationException) {
            // Default value given as a date string
            val strValue = array.getString(index)
            // Parses "MM/dd/yyyy" in the default time zone. For example, "01/31/2000" gives local
            // midnight of that day in epoch milliseconds. A missing or unparseable string yields
            // null.
            strValue?.let { parseOrNull(SimpleDateFormat("MM/dd/yyyy"), it) }?.time
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Exact class match, so a state of any other class, even a subclass, goes to super
        // untouched.
        if (state == null || state.javaClass != DatePickerSavedState::class.java) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state)
            return
        }

        state.let { s ->
            val myState = s as DatePickerSavedState
            super.onRestoreInstanceState(myState.superState)
            // Assigning through the property runs the setter, so persistLong and the dependency
            // check apply to restored values.
            timestamp = myState.timestamp
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        if (isPersistent) {
            // No need to save instance state since it's persistent
            return superState
        }
        val myState = DatePickerSavedState(superState)
        myState.timestamp = timestamp
        return myState
    }

    override fun onSetInitialValue(rawDefaultValue: Any?) {
        // Any default that is not a Long, including null, is passed to getPersistedLong as 0L.
        timestamp = getPersistedLong(rawDefaultValue as? Long ?: 0L)
    }

    private class DatePickerSavedState : BaseSavedState {
        var timestamp: Long = 0

        constructor(superState: Parcelable?) : super(superState)

        constructor(source: Parcel) : super(source) {
            // Reads must follow the order of writeToParcel: the super state first, then the long.
            timestamp = source.readLong()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeLong(timestamp)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<DatePickerSavedState> {
                override fun createFromParcel(source: Parcel): DatePickerSavedState {
                    return DatePickerSavedState(source)
                }

                override fun newArray(size: Int): Array<DatePickerSavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {
        private fun parseOrNull(sdf: SimpleDateFormat, value: String): Date? {
            return try {
                sdf.parse(value)
            } catch (e: ParseException) {
                null
            }
        }
    }
}
