/*
 * Combines three single-channel sliders and a percent alpha bar into one ARGB color editor, with a
 * number readout beside each control. The `color` property is the hub: its setter pushes the value
 * into every control, and each control's callback either writes a user edit back into `color` or,
 * for a programmatic change, only refreshes its readout. Listeners are notified from those
 * callbacks rather than from the setter, so one color change can reach them once per control that
 * moved.
 */
package jp.welmerex.android.preference.widget

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.updatePaddingRelative
import binding.bind
import colors.copy
import app.preference.dialog.Id
import res.Layout
import app.preference.dialog.Styleable
import java.util.concurrent.CopyOnWriteArrayList

open class RgbColorPicker @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object

    interface ColorPickerListener {
        fun onColorChanged(color: Int, fromUser: Boolean)
    }

    /**
     * Carries the picker's color through instance-state saving; the parcel holds the superclass
     * state and then one int, and the parcel constructor must read them in that order.
     */
    private class ColorPickerSavedState : BaseSavedState {
        var value = 0

        constructor(superState: Parcelable?) : super(superState)

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ColorPickerSavedState> =
                object : Parcelable.Creator<ColorPickerSavedState> {
                    override fun createFromParcel(parcel: Parcel) =
                        ColorPickerSavedState(parcel)

                    override fun newArray(size: Int) = arrayOfNulls<ColorPickerSavedState>(size)
                }
        }

        constructor(source: Parcel) : super(source) {
            this.value = source.readInt()
        }

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            super.writeToParcel(parcel, flags)
            parcel?.writeInt(value)
        }

        override fun describeContents() = 0
    }

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a listener may add another listener while
     * being notified without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<ColorPickerListener>()

    /**
     * Black matches the values init gives the controls (every channel 0, alpha bar 100), so the
     * controls agree with this property before anything sets it.
     */
    var color: Int = Color.BLACK
        set(color) {
            // Setting the current color again does nothing at all. Otherwise each slider takes the
            // whole color and shows its own channel, and the alpha percent truncates: alpha 128
            // gives 12800 / 255 = 50, and alpha 255 gives 100.
            if (field != color) {
                field = color
                redSlider.color = color
                greenSlider.color = color
                blueSlider.color = color
                // the alpha bar works in percent
                alphaBar.progress = (Color.alpha(color) * 100) / 0xFF
            }
        }

    private val redSlider: RgbColorSlider
    private val greenSlider: RgbColorSlider
    private val blueSlider: RgbColorSlider
    private val alphaBar: SeekBar
    private val redText: TextView
    private val greenText: TextView
    private val blueText: TextView
    private val alphaText: TextView

    init {
        // The layout is attached to this view so the lookups below search it; a missing id throws
        // here.
        LayoutInflater.from(context).inflate(Layout.rgb_color_picker, this, true)
        redSlider = findViewById<RgbColorSlider>(Id.red_slider).apply { progress = 0 }
        greenSlider = findViewById<RgbColorSlider>(Id.green_slider).apply { progress = 0 }
        blueSlider = findViewById<RgbColorSlider>(Id.blue_slider).apply { progress = 0 }
        alphaBar = findViewById<SeekBar>(Id.alpha_slider).apply {
            // SeekBar.min exists only from API 26, and older versions always start at 0, so the
            // range is 0..100 either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                min = 0
            }
            max = 100
            progress = 100
        }
        // line the labels and values up with the alpha bar's track
        val start = ViewCompat.getPaddingStart(alphaBar)
        findViewById<TextView>(Id.red_label).apply { updatePaddingRelative(start) }
        findViewById<TextView>(Id.green_label).apply { updatePaddingRelative(start) }
        findViewById<TextView>(Id.blue_label).apply { updatePaddingRelative(start) }
        findViewById<TextView>(Id.alpha_label).apply { updatePaddingRelative(start) }

        val end = ViewCompat.getPaddingEnd(alphaBar)
        redText = findViewById<TextView>(Id.red_value).apply {
            updatePaddingRelative(end = end)
        }
        greenText = findViewById<TextView>(Id.green_value).apply {
            updatePaddingRelative(end = end)
        }
        blueText = findViewById<TextView>(Id.blue_value).apply {
            updatePaddingRelative(end = end)
        }
        alphaText = findViewById<TextView>(Id.alpha_value).apply {
            updatePaddingRelative(end = end)
        }

        // Only user drags write back into `color`. Otherwise the setter has already stored the
        // color, and the callback just refreshes the readout and forwards the event.
        redSlider.bind { color, fromUser ->
            if (fromUser) {
                this.color = color
            }
            redText.text = Color.red(color).toString()
            notifyListeners(fromUser)
        }

        greenSlider.bind { color, fromUser ->
            if (fromUser) {
                this.color = color
            }
            greenText.text = Color.green(color).toString()
            notifyListeners(fromUser)
        }

        blueSlider.bind { color, fromUser ->
            if (fromUser) {
                this.color = color
            }
            blueText.text = Color.blue(color).toString()
            notifyListeners(fromUser)
        }

        alphaBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Percent back to 0..255, rounding up: 50 gives 128, so the setter's
                    // truncating conversion yields the same percent again.
                    val alpha = (progress * 0xFF + 99) / 100
                    color = color.copy(alpha = alpha)
                }
                alphaText.text = progress.toString()
                notifyListeners(fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // do nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // do nothing
            }
        })

        // Read after every callback is attached, so a color from XML takes the same
        // setter-and-callback path as any other change; without the attribute the color stays
        // black.
        context.obtainStyledAttributes(attrs, Styleable.RgbColorPicker, defStyleAttr, 0).apply {
            if (hasValue(Styleable.RgbColorPicker_color)) {
                color = getColor(Styleable.RgbColorPicker_color, color)
            }
        }.recycle()
    }

    /**
     * A listener that is already registered is ignored. A new one is called at once with the
     * current color and fromUser false, so it starts in sync.
     */
    fun addListener(listener: ColorPickerListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            listener.onColorChanged(color, false)
        }
    }

    /**
     * State of any other type goes straight to the superclass. Our state first hands its wrapped
     * state to the superclass, then sets the color through the setter so the controls follow it.
     */
    override fun onRestoreInstanceState(parcelable: Parcelable?) {
        if (parcelable !is ColorPickerSavedState) {
            super.onRestoreInstanceState(parcelable)
            return
        }

        super.onRestoreInstanceState(parcelable.superState)

        color = parcelable.value
    }

    override fun onSaveInstanceState(): Parcelable {
        val state = ColorPickerSavedState(super.onSaveInstanceState())
        state.value = color
        return state
    }

    /**
     * Every listener receives the picker's current `color`, not the value a control reported.
     */
    private fun notifyListeners(fromUser: Boolean) {
        listeners.forEach { listener -> listener.onColorChanged(color, fromUser) }
    }
}
