package colors

import android.graphics.Color
import app.color.ColorUtils

/**
 * This color with the given channels replaced; the others are kept.
 */
fun Int.copy(
    alpha: Int = Color.alpha(this),
    red: Int = Color.red(this),
    green: Int = Color.green(this),
    blue: Int = Color.blue(this),
): Int = ColorUtils.argb(this, alpha, red, green, blue)
