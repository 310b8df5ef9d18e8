package jp.welmerex.android.preference

import android.content.Context
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import androidx.preference.DialogPreference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceViewHolder
import app.preference.dialog.Id
import drawables.toBitmapDrawable
import jp.welmerex.android.preference.widget.RgbColorView

open class RgbColorPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = app.preference.dialog.DialogDefaults.defStyleAttr, defStyleRes: Int = 0): DialogPreference(context, attrs, defStyleAttr, defStyleRes),SharedPreferences.OnSharedPreferenceChangeListener{
    init {
        widgetLayoutResource = app.preference.dialog.Layout.rgbColor
    }

    /**
     * Color.BLACK is also the fallback in onGetDefaultValue and onSetInitialValue, so all three
     * agree.
     */
    var color: Int = Color.BLACK
        set(value) {
            val wasBlocking = shouldDisableDependents()
            field = value
            // persistInt reads this.color after the field is stored, so it gets the new value.
            persistInt(this.color)
            val isBlocking = shouldDisableDependents()
            // notifyDependencyChange is called only when shouldDisableDependents() changes across
            // the assignment.
            if (isBlocking != wasBlocking) {
                notifyDependencyChange(isBlocking)
            }
        }

    override fun onGetDefaultValue(array: TypedArray, index: Int): Any? {
        return array.getInt(index,Color.BLACK)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state == null || state.javaClass != RgbColorSavedState::class.java) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state)
            return
        }

        state.let { s ->
            val myState = s as RgbColorSavedState
            super.onRestoreInstanceState(myState.superState)
            // Assigning through the property runs the setter, so persistInt and the dependency
            // check apply on restore.
            this.color = myState.color
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        if (isPersistent) {
            // No need to save instance state since it's persistent
            return superState
        }
        val myState = RgbColorSavedState(superState)
        myState.color = this.color
        return myState
    }

    override fun onSetInitialValue(rawDefaultValue: Any?) {
        // A default that is not an Int, including null, becomes Color.BLACK before getPersistedInt.
        this.color = getPersistedInt(rawDefaultValue as? Int ?: Color.BLACK)
    }

    private class RgbColorSavedState : BaseSavedState {
        var color: Int = 0
        constructor(superState: Parcelable?) : super(superState)
        constructor(source: Parcel) : super(source) {
            // The int follows the super state in the parcel, matching writeToParcel.
            this.color = source.readInt()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(color)
        }

        companion object {
            @JvmField
            val CREATOR = object:Parcelable.Creator<RgbColorSavedState> {
                override fun createFromParcel(parcel: Parcel): RgbColorSavedState {
                    return RgbColorSavedState(parcel)
                }

                override fun newArray(size: Int): Array<RgbColorSavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }

    }

    override fun onAttachedToHierarchy(preferenceManager: PreferenceManager) {
        super.onAttachedToHierarchy(preferenceManager)
        // If getSharedPreferences() returns null, no listener is registered and the swatch only
        // updates when rebound.
        sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Holds the view from the latest bind. It is null when the id is missing or the view is
        // not an RgbColorView.
        colorView = holder.findViewById(Id.colorView) as? RgbColorView
        colorView?.let {
            // Each bind swaps the background for a bitmap drawable. A null background stays null.
            it.background = it.background?.let { background ->
                background.toBitmapDrawable(it.resources)
            }
            it.color = color
        }
    }

    private var colorView: RgbColorView? = null
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Reacts only when the key equals getKey(). It shows the in-memory color rather than
        // reading sharedPreferences.
        if (this.key == key) {
            colorView?.color = this.color
        }
    }
}
