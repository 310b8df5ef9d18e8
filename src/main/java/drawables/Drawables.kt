package drawables

import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap

/**
 * This drawable drawn once into a bitmap at its intrinsic size.
 */
fun Drawable.toBitmapDrawable(resources: Resources): BitmapDrawable = BitmapDrawable(resources, toBitmap())
