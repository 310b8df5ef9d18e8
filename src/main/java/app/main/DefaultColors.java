/*
 * Default lyrics text and highlight colors as packed ARGB ints, parsed once when the class loads.
 */
package app.main;

import android.graphics.Color;

public abstract class DefaultColors {

    public static final int defaultLyricsColor = Color.parseColor("#FFFFFFFF");
    public static final int defaultHighlightColor = Color.parseColor("#FFFF8C00");

}
