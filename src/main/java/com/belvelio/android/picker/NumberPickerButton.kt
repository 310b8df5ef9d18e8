/*
 * An image button for a picker's increment or decrement control. On finger lift, touch cancel, or
 * release of the centre or enter key, it tells its picker to stop the matching repeat, which it
 * chooses by comparing its own view id. setNumberPicker must be called first, and until then a
 * release does nothing.
 */
package com.belvelio.android.picker

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageButton
import app.picker.NumberPicker
import app.picker.NumberPickerViewIds

/**
 * The increment or decrement button of a [NumberPicker]. Releasing it ends the repeat that a long
 * press started.
 */
class NumberPickerButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.imageButtonStyle) : AppCompatImageButton(context, attrs, defStyleAttr) {

    private var numberPicker: NumberPicker? = null

    fun setNumberPicker(picker: NumberPicker) {
        numberPicker = picker
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            stopRepeating()
        }
        // Default handling still runs afterwards, so clicks and the pressed state are unaffected.
        return super.onTouchEvent(event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            stopRepeating()
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun stopRepeating() {
        // A button whose id matches neither picker id stops nothing.
        when (id) {
            NumberPickerViewIds.incrementButtonId -> numberPicker?.stopIncrementing()
            NumberPickerViewIds.decrementButtonId -> numberPicker?.stopDecrementing()
        }
    }
}
