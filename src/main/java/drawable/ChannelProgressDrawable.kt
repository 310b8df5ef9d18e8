/*
 * Draws a horizontal bar centred vertically in its bounds. The bar is filled with a gradient from
 * color with one channel at 0 to the same color with that channel at 255, then outlined. Only the
 * color setter invalidates; changes to width, height and borderColor show at the next draw.
 */
package drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import app.color.BasicColor
import colors.copy

/**
 * The track of a slider for one channel of [color]: a bar running from 0 to 255 of [variable], the
 * other channels kept, framed by a border of [width] in [borderColor]; [height] is the bar's height.
 */
class ChannelProgressDrawable(val variable: BasicColor) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bar = RectF()

    var color: Int = Color.BLACK
        set(value) {
            field = value
            invalidateSelf()
        }
    var width: Float = 2f
    var height: Float = 24f
    var borderColor: Int = Color.GRAY

    override fun draw(canvas: Canvas) {
        // Centres the bar on the bounds' vertical middle: bounds 0..100 with height 24 give top 38
        // and bottom 62.
        val top = bounds.exactCenterY() - height / 2
        // The bar is inset by half the border width so the stroke, which is centred on the bar's
        // edge, stays inside the left and right bounds.
        bar.set(bounds.left + width / 2, top, bounds.right - width / 2, top + height)
        paint.style = Paint.Style.FILL
        // The gradient is rebuilt on every draw so it follows the current color and bounds.
        paint.shader = LinearGradient(bar.left, 0f, bar.right, 0f, channel(0), channel(255), Shader.TileMode.CLAMP)
        canvas.drawRect(bar, paint)
        // The shader is cleared so the border is drawn in borderColor alone.
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.color = borderColor
        canvas.drawRect(bar, paint)
    }

    /**
     * Only the chosen channel is replaced; the other channels come from color.
     */
    private fun channel(value: Int) = when (variable) {
        BasicColor.RED -> color.copy(red = value)
        BasicColor.GREEN -> color.copy(green = value)
        BasicColor.BLUE -> color.copy(blue = value)
    }

    /**
     * The height is truncated, so 24.7 gives 24.
     */
    override fun getIntrinsicHeight() = height.toInt()

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
