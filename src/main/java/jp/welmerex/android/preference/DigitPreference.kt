/*
 * Holds one Float setting edited through a dialog, plus digit display options read once from XML
 * attributes at construction. Every change goes through the value setter: user edits, restored
 * state and the initial default. The setter persists the float and notifies dependents when their
 * disabled state flips. State is packed into DigitSavedState only when the preference is not
 * persistent, and onRestoreInstanceState unwraps only that exact class, handing any other state to
 * the superclass.
 */
package jp.welmerex.android.preference

import android.content.Context
import android.content.res.TypedArray
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import androidx.preference.DialogPreference
import kotlin.math.max

open class DigitPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = app.preference.dialog.DialogDefaults.defStyleAttr,
    defStyleRes: Int = 0
) : DialogPreference(context, attrs, defStyleAttr, defStyleRes) {

    val zeroPadded: Boolean
    val minDigits: Int
    val maxDigits: Int
    val minValue: Float
    val suffix: String?

    init {
        // obtainStyledAttributes merges the XML attributes with the style defaults, and the
        // TypedArray must be recycled after the last read, which happens at the end of this block.
        val a = context.obtainStyledAttributes(
            attrs,
            app.preference.dialog.Styleable.DigitPreference,
            defStyleAttr,
            defStyleRes
        )

        zeroPadded =
            if (a.hasValue(app.preference.dialog.Styleable.DigitPreference_zeroPadded)) {
                a.getBoolean(
                    app.preference.dialog.Styleable.DigitPreference_zeroPadded,
                    false
                )
            } else {
                false
            }
        minDigits =
            if (a.hasValue(app.preference.dialog.Styleable.DigitPreference_minDigits)) {
                // Negative counts are clamped, so minDigits="-3" yields 0, the same value as when
                // the attribute is absent.
                max(0, a.getInt(app.preference.dialog.Styleable.DigitPreference_minDigits, 0))
            } else {
                0
            }
        maxDigits =
            if (a.hasValue(app.preference.dialog.Styleable.DigitPreference_maxDigits)) {
                // Clamped to at least 0 the same way as minDigits, so an absent or negative
                // attribute both give 0.
                max(0, a.getInt(app.preference.dialog.Styleable.DigitPreference_maxDigits, 0))
            } else {
                0
            }
        minValue =
            if (a.hasValue(app.preference.dialog.Styleable.DigitPreference_minValue)) {
                a.getFloat(
                    app.preference.dialog.Styleable.DigitPreference_minValue,
                    0f
                )
            } else {
                0f
            }
        // Stays null, not an empty string, when the attribute is absent.
        suffix =
            if (a.hasValue(app.preference.dialog.Styleable.DigitPreference_suffix)) {
                a.getString(app.preference.dialog.Styleable.DigitPreference_suffix)
            } else {
                null
            }

        a.recycle()
    }

    var value: Float = 0f
        set(value) {
            // notifyDependencyChange is called only when shouldDisableDependents() changes across
            // the assignment. Reassigning the same result makes no notifyDependencyChange call.
            val wasBlocking = shouldDisableDependents()
            field = value
            // persistFloat receives every new value, including restored and default ones.
            persistFloat(value)
            val isBlocking = shouldDisableDependents()
            if (isBlocking != wasBlocking) {
                notifyDependencyChange(isBlocking)
            }
        }

    /**
     * Defers entirely to DialogPreference, and its result is what the value setter compares before
     * and after each assignment.
     */
    override fun shouldDisableDependents(): Boolean {
        return super.shouldDisableDependents()
    }

    override fun onGetDefaultValue(array: TypedArray, index: Int): Any? {
        // An undefined default gives 0f. The result is a Float, which onSetInitialValue expects.
        return array.getFloat(index, 0f)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // The exact class is compared, so any other state, including a subclass of
        // DigitSavedState, goes straight to super.
        if (state == null || state.javaClass != DigitSavedState::class.java) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state)
            return
        }

        state.let { s ->
            val myState = s as DigitSavedState
            super.onRestoreInstanceState(myState.superState)
            // Assigning through the property runs the setter, so persistFloat and the dependency
            // check apply on restore.
            value = myState.value
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        if (isPersistent) {
            // No need to save instance state since it's persistent
            return superState
        }
        // The current value is copied into the saved state so onRestoreInstanceState can assign it
        // back through the setter.
        val myState = DigitSavedState(superState)
        myState.value = value
        return myState
    }

    override fun onSetInitialValue(rawDefaultValue: Any?) {
        // A default that is not a Float, such as an Integer or null, becomes 0f before
        // getPersistedFloat.
        value = getPersistedFloat(rawDefaultValue as? Float ?: 0f)
    }

    private class DigitSavedState : BaseSavedState {
        var value: Float = 0f

        constructor(superState: Parcelable?) : super(superState)

        /**
         * Reads the float right after the superclass fields, the same order writeToParcel writes
         * them; changing one order without the other misreads the parcel.
         */
        constructor(source: Parcel) : super(source) {
            value = source.readFloat()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeFloat(value)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<DigitSavedState> {
                override fun createFromParcel(source: Parcel): DigitSavedState {
                    return DigitSavedState(source)
                }

                override fun newArray(size: Int): Array<DigitSavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object
}
