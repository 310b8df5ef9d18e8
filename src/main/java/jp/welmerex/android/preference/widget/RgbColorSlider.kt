/*
 * A seek bar that edits one channel (red, green or blue) of a full ARGB color. It keeps the color
 * in its progress drawable and holds its progress in 0..255, equal to that channel. User drags
 * rebuild the color from the new progress and hand it first to color listeners, then to seek-bar
 * listeners. The framework's single listener slot is taken by an internal relay, so outside code
 * must use the add methods.
 */
package jp.welmerex.android.preference.widget

import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import app.color.BasicColor
import colors.copy
import drawable.ChannelProgressDrawable
import app.preference.dialog.Styleable
import java.util.concurrent.CopyOnWriteArrayList

open class RgbColorSlider @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    companion object

    interface ColorSliderListener {
        fun onColorChanged(color: Int, fromUser: Boolean)
    }

    /**
     * Carries the drawable's color through instance-state saving, written and read as the
     * superclass state followed by one int.
     */
    private class ColorSliderSavedState : BaseSavedState {
        var value = 0

        constructor(superState: Parcelable?) : super(superState)

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ColorSliderSavedState> =
                object : Parcelable.Creator<ColorSliderSavedState> {
                    override fun createFromParcel(parcel: Parcel) =
                        ColorSliderSavedState(parcel)

                    override fun newArray(size: Int) =
                        arrayOfNulls<ColorSliderSavedState>(size)
                }
        }

        constructor(source: Parcel) : super(source) {
            value = source.readInt()
        }

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            super.writeToParcel(parcel, flags)
            parcel?.writeInt(value)
        }

        override fun describeContents() = 0
    }

    private val channelDrawable: ChannelProgressDrawable

    private val seekBarListeners = CopyOnWriteArrayList<OnSeekBarChangeListener>()
    private val colorListeners = CopyOnWriteArrayList<ColorSliderListener>()

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            min = 0
        }

        // A range of 0..255 makes the progress cover exactly one 8-bit channel.
        max = 255

        val array = context.obtainStyledAttributes(attrs, Styleable.RgbColorSlider, defStyleAttr, 0)
        // The values 0, 1 and 2 select red, green and blue, and any other value throws; a missing
        // attribute means red.
        val variable = if (array.hasValue(Styleable.RgbColorSlider_variable)) {
            when (val temp = array.getInt(Styleable.RgbColorSlider_variable, 0)) {
                0 -> BasicColor.RED
                1 -> BasicColor.GREEN
                2 -> BasicColor.BLUE
                else -> throw IllegalArgumentException("unknown rgb color $temp")
            }
        } else BasicColor.RED

        // Each of these is overwritten only when its attribute is present; otherwise the drawable
        // keeps its own default.
        channelDrawable = ChannelProgressDrawable(variable).apply {
            if (array.hasValue(Styleable.RgbColorSlider_width)) {
                width = array.getDimension(Styleable.RgbColorSlider_width, width)
            }
            if (array.hasValue(Styleable.RgbColorSlider_borderColor)) {
                borderColor = array.getColor(Styleable.RgbColorSlider_borderColor, borderColor)
            }
            if (array.hasValue(Styleable.RgbColorSlider_height)) {
                height = array.getDimension(Styleable.RgbColorSlider_height, height)
            }
        }
        array.recycle()

        progressDrawable = channelDrawable

        // Draws the track unbroken under the thumb instead of split around it.
        splitTrack = false

        // This goes through super because this class's own override throws. It is the one listener
        // the framework calls, and it relays to both lists.
        super.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val newColor = when (this@RgbColorSlider.variable) {
                    BasicColor.RED -> color.copy(red = progress)
                    BasicColor.GREEN -> color.copy(green = progress)
                    BasicColor.BLUE -> color.copy(blue = progress)
                }
                // Setting the color moves the progress to the value it already has. SeekBar does
                // not report that, so this does not re-enter the listener.
                this@RgbColorSlider.color = newColor
                colorListeners.forEach { listener -> listener.onColorChanged(this@RgbColorSlider.color, fromUser) }
                seekBarListeners.forEach { listener -> listener.onProgressChanged(seekBar, progress, fromUser) }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seekBarListeners.forEach { listener -> listener.onStartTrackingTouch(seekBar) }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBarListeners.forEach { listener -> listener.onStopTrackingTouch(seekBar) }
            }
        })
    }

    /**
     * A listener that is already registered is ignored. A new one is called at once with the
     * current color and fromUser false.
     */
    fun addColorListener(listener: ColorSliderListener) {
        if (!colorListeners.contains(listener)) {
            colorListeners.add(listener)
            listener.onColorChanged(color, false)
        }
    }

    /**
     * A listener that is already registered is ignored; unlike color listeners, a new one gets no
     * initial call.
     */
    fun addOnSeekBarChangeListener(listener: OnSeekBarChangeListener) {
        if (!seekBarListeners.contains(listener)) {
            seekBarListeners.add(listener)
        }
    }

    /**
     * The drawable color is set directly rather than through `color`; the progress comes back from
     * the superclass's own saved state.
     */
    override fun onRestoreInstanceState(parcelable: Parcelable?) {
        if (parcelable !is ColorSliderSavedState) {
            super.onRestoreInstanceState(parcelable)
            return
        }

        super.onRestoreInstanceState(parcelable.superState)

        channelDrawable.color = parcelable.value
    }

    override fun onSaveInstanceState(): Parcelable {
        val state = ColorSliderSavedState(super.onSaveInstanceState())
        state.value = channelDrawable.color
        return state
    }

    /**
     * Color listeners hear of a programmatic change only when this slider's channel changes, since
     * SeekBar reports only real progress changes. Changes to other channels still reach the
     * drawable.
     */
    var color: Int
        get() = channelDrawable.color
        set(color) {
            channelDrawable.color = color
            // the progress shows only the channel this slider edits
            progress = when (variable) {
                // For 0xFF336699, red gives 0x33 (51), green 0x66 (102) and blue 0x99 (153); the
                // mask drops the sign bits that shr copies in from the alpha byte.
                BasicColor.RED -> (color shr 16) and 0xFF
                BasicColor.GREEN -> (color shr 8) and 0xFF
                BasicColor.BLUE -> color and 0xFF
            }
        }

    val variable: BasicColor
        get() = channelDrawable.variable

    /**
     * Final and throwing, so neither callers nor subclasses can replace the internal relay that
     * keeps color and progress in step.
     */
    final override fun setOnSeekBarChangeListener(listener: OnSeekBarChangeListener?) {
        throw UnsupportedOperationException("use addOnSeekBarChangeListener")
    }
}
