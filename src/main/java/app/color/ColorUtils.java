/*
 * Builds packed colour ints from channel values through android.graphics.Color. The WithDefaults
 * variants take a bit mask that picks which channels come from an existing packed colour instead
 * of from the matching argument.
 */
package app.color;

import android.graphics.Color;

/**
 * 将十进制颜色值值转换为ARGB颜色数
 */
public abstract class ColorUtils {
    // --argb
    public static final int argb(int color, int alpha, int red, int green, int blue) {
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Mask bit 1 takes alpha, 2 red, 4 green and 8 blue from color. For color 0x80FF0000 and mask
     * 3, alpha becomes 128 and red 255, while green and blue keep their arguments. The & 255
     * undoes the sign extension of the shift.
     */
    public static int argbWithDefaults(int color, int alpha, int red, int green, int blue, int mask, Object any) {
        alpha = (mask & 1) != 0 ? color >> 24 & 255 : alpha;
        red = (mask & 2) != 0 ? color >> 16 & 255 : red;
        green = (mask & 4) != 0 ? color >> 8 & 255 : green;
        blue = (mask & 8) != 0 ? color & 255 : blue;
        return argb(color, alpha, red, green, blue);
    }
    // --rgb
    public static final int rgb(int color, int red, int green, int blue) {
        return Color.rgb(red, green, blue);
    }

    /**
     * Here bit 1 selects red, 2 green and 4 blue, one bit lower than in argbWithDefaults.
     */
    public static int rgbWithDefaults(int color, int red, int green, int blue, int mask, Object any) {
        red = (mask & 1) != 0 ? color >> 16 & 255 : red;
        green = (mask & 2) != 0 ? color >> 8 & 255 : green;
        blue = (mask & 4) != 0 ? color & 255 : blue;
        return rgb(color, red, green, blue);
    }
}
