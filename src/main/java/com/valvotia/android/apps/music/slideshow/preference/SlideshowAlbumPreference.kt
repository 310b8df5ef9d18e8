/*
 * A dialog-backed preference holding one nullable string that is written to preference storage.
 * Writes go through setValue, which updates memory and storage and tells dependents when
 * shouldDisableDependents() flips. The initial value is read from storage, with the XML default as
 * fallback. When the preference is not persistent, the value survives recreation in a SavedState
 * parcel, which onRestoreInstanceState passes back through setValue.
 */
package com.valvotia.android.apps.music.slideshow.preference

import android.content.Context
import android.content.res.TypedArray
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import androidx.preference.DialogPreference
import androidx.preference.Preference
import jp.welmerex.ValvoTia.R

internal class SlideshowAlbumPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.slideshowAlbumPreferenceStyle,
    defStyleRes: Int = 0
) : DialogPreference(context, attrs, defStyleAttr, defStyleRes) {
    companion object {
        /**
         * Also used by the dialog as its starting value.
         */
        val defaultValue: String? = null
    }

    private var value = defaultValue

    fun setValue(value: String?) {
        // shouldDisableDependents() is read before and after the write so that dependents are
        // notified only when its result actually changes.
        val dependentValue = shouldDisableDependents()
        this@SlideshowAlbumPreference.value = value
        persistString(value)
        val newDependentValue = shouldDisableDependents()
        if (newDependentValue != dependentValue) {
            notifyDependencyChange(newDependentValue)
        }
    }

    fun getValue() = value

    /**
     * The XML default is read as a string, which is null if the attribute is not a string.
     */
    override fun onGetDefaultValue(array: TypedArray, index: Int): Any? = array.getString(index)

    override fun onRestoreInstanceState(parcelable: Parcelable?) {
        // The exact class check sends other state types, such as the bare superclass state
        // returned when persistent, to super unchanged.
        if (parcelable == null || parcelable.javaClass != SavedState::class.java) {
            super.onRestoreInstanceState(parcelable)
            return
        }

        val savedState = parcelable as SavedState
        super.onRestoreInstanceState(savedState.superState)
        // Restoring through setValue also persists the value and updates dependents.
        setValue(savedState.value)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        // When isPersistent is true, only the superclass state is saved and the value is left to
        // storage.
        if (isPersistent) return superState
        return SavedState(superState).apply {
            value = getValue()
        }
    }

    override fun onSetInitialValue(o: Any?) {
        @Suppress("NAME_SHADOWING")
        val o = o as? String ?: defaultValue
        // getPersistedString returns o when nothing is stored for the key or the preference is not
        // persistent.
        setValue(getPersistedString(o))
    }

    private class SavedState : Preference.BaseSavedState {
        constructor(parcelable: Parcelable?) : super(parcelable)
        /**
         * The string is read after the superclass fields, the same order writeToParcel writes
         * them.
         */
        constructor(source: Parcel) : super(source) {
            value = source.readString()
        }

        var value: String? = null

        override fun writeToParcel(dest: Parcel, i: Int) {
            super.writeToParcel(dest, i)
            dest.writeString(value)
        }

        companion object {
            @JvmField
            val CREATOR = SavedStateCreator()
        }

        class SavedStateCreator : Parcelable.Creator<SavedState> {
            override fun createFromParcel(source: Parcel): SavedState {
                return SavedState(source)
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
