/*
 * Fills its whole visible area with one color, set from a styled attribute or through `color`.
 */
package jp.welmerex.android.preference.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import app.preference.dialog.Styleable

open class RgbColorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val bounds = Rect()
    /**
     * Must stay above init, which writes the color through this paint; a new Paint is opaque
     * black.
     */
    private val paint = Paint()

    init {
        context.obtainStyledAttributes(attrs, Styleable.RgbColorView, defStyleAttr, 0).apply {
            if (hasValue(Styleable.RgbColorView_color)) {
                color = getColor(Styleable.RgbColorView_color, color)
            }
        }.recycle()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The drawing rect includes scroll offsets, so the fill covers the on-screen part.
        getDrawingRect(bounds)
        canvas?.drawRect(bounds, paint)
    }

    var color: Int
        get() = paint.color
        set(color) {
            // An unchanged color skips the redraw.
            if (paint.color != color) {
                paint.color = color
                invalidate()
            }
        }
}
