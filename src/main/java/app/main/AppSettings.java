/*
 * Reads app-wide slideshow, lyrics and skin settings from default SharedPreferences. List choices
 * are stored as strings, and each getter parses them to ints and returns its default when the
 * string is missing, unparsable or outside the allowed values. Text sizes and colors are stored as
 * ints and read directly. getThemeResId maps the clamped skin to a style resource.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.StyleRes;

import gesture.IntParsing;
import gesture.Preconditions;

import jp.welmerex.ValvoTia.R;

import slideshow.SlideshowOptions;

/**
 * Models global app settings.
 */
public class AppSettings implements SlideshowOptions {

    private final SharedPreferences preferences;

    public AppSettings(SharedPreferences preferences) {
        this.preferences = Preconditions.requireNonNull(preferences);
    }

    @Override
    public boolean shouldShowSlideshow() {
        // The app-wide answer is always true; SlideshowSettings returns its per-track flag
        // instead.
        return true;
    }

    @Override
    public boolean isSlideshowEnabled() {
        // Enabled unless the user has turned it off.
        return preferences.getBoolean("slideshow", true);
    }

    public int getDisplayArtwork() {
        // For example, a stored "2" parses to 2, which is neither 0 nor 1, so 1 is returned.
        int val = IntParsing.parseIntOrDefault(preferences.getString("display_artwork", String.valueOf(1)), 1);
        if (val != 0 && val != 1) {
            return 1;
        }
        return val;
    }

    public int getLyricsPosition() {
        final int position = IntParsing.parseIntOrDefault(preferences.getString("lyrics_position", String.valueOf(0)), 0);
        // Anything else, such as "5", falls back to 0.
        if (position == 0 || position == 1 || position == 2) {
            return position;
        }
        return 0;
    }

    public int getLyricsRetrieve() {
        int val = IntParsing.parseIntOrDefault(preferences.getString("lyrics_retrive", String.valueOf(1)), 1);
        // Valid values are 0, 1 and 2, with 1 as the default.
        if (val != 0 && val != 1 && val != 2) {
            return 1;
        }
        return val;
    }

    public boolean isKaraoke() {
        return preferences.getBoolean("karaoke", true);
    }

    public int getLyricsLines(boolean portrait) {
        // Portrait and landscape use separate keys and defaults, 9 and 3. A stored landscape value
        // of "5" is rejected and returns 3.
        final String key = portrait ? "lyrics" : "lyrics_view_lines_landscape";
        final int def;
        if (portrait) {
            def = 9;
        } else {
            def = 3;
        }
        int lines = IntParsing.parseIntOrDefault(preferences.getString(key, String.valueOf(def)), def);
        // Only 1, 2, 3 and 9 lines are accepted.
        if (lines != 1 && lines != 2 && lines != 3 && lines != 9) {
            return def;
        }
        return lines;
    }

    public boolean isLyricsWakelock() {
        // A value outside 0 and 1 is treated as 1, so only a stored "0" returns false.
        int val = IntParsing.parseIntOrDefault(preferences.getString("lyrics_wakelock", String.valueOf(1)), 1);
        if (val != 0 && val != 1) {
            val = 1;
        }
        return val == 1;
    }

    public int getLyricsTextSize(boolean portrait) {
        final String key = portrait ? "lyrics_text_size_portrait" : "lyrics_text_size_landscape";
        final int def = portrait ? 20 : 32;
        // Stored as an int, unlike the string-backed choices; SharedPreferences.getInt throws
        // ClassCastException if the key holds another type.
        return preferences.getInt(key, def);
    }

    public int getHighlightColor() {
        // Colors are stored as ARGB ints, with DefaultColors used when none is saved.
        return preferences.getInt("lyrics_color_highlight", DefaultColors.defaultHighlightColor);
    }

    public int getLyricsColor() {
        return preferences.getInt("lyrics_color", DefaultColors.defaultLyricsColor);
    }

    public int getSkin() {
        // Values 0 through 3 are valid; any other value falls back to 0.
        int skin = IntParsing.parseIntOrDefault(preferences.getString("skin", String.valueOf(0)), 0);
        if (skin != 0 && skin != 1 && skin != 2 && skin != 3) {
            return 0;
        }
        return skin;
    }

    @StyleRes
    public int getThemeResId() {
        switch (getSkin()) {
            case 1:
                return R.style.App_Theme_Pink;
            case 2:
                return R.style.App_Theme_Blue;
            case 3:
                return R.style.App_Theme_Orange;
            // getSkin already clamps the value to 0 through 3, so default is reached only through
            // case 0.
            case 0:
            default:
                return R.style.App_Theme;
        }
    }

    public static AppSettings create(Context context) {
        // Uses the same default preferences file as the instance constructor expects, and rejects
        // a null context.
        return new AppSettings(PreferenceManager.getDefaultSharedPreferences(Preconditions.requireNonNull(context)));

    }

}
