/*
 * Holds a mutable set of text styling values (gravity, typeface with faked bold and italic, size,
 * colors, shadow, spacing, line breaking and auto-size) and moves them from a styled attribute
 * array onto a LyricsTextView. loadFromAttributes fills the state from a TypedArray through an
 * index map, falling back to fixed defaults, and applyTo pushes every value onto the view. The
 * boolean setters store a value only when it differs from the current one and report whether
 * anything changed. Auto-size state is a mode, three float bounds that use -1 for unset, and an
 * ascending list of pixel sizes that uniform ranges are expanded into.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Arrays;

final class TextAppearance {
    /**
     * Shared scratch value for theme lookups; it is only touched inside the LOCK block of
     * getDefaultTextColor, so concurrent callers do not overwrite each other's result.
     */
    private static final TypedValue TEMP_VALUE = new TypedValue();
    private static final Object LOCK = new Object();
    private static final ColorStateList DEFAULT_TEXT_COLOR;
    static final String DEFAULT_FONT_FAMILY = null;
    static final ColorStateList DEFAULT_HIGHLIGHT_COLOR;
    private boolean fakeBold;
    private float textSkewX;
    private float lineSpacingExtra;
    private float lineSpacingMultiplier;
    private float letterSpacing;
    private float shadowDx;
    private float shadowDy;
    private float shadowRadius;
    private float textSize;
    private float textScaleX;
    /**
     * -1 marks an unset bound or step; clearAutoSize restores it and the rounding getters report
     * it as -1.
     */
    private float autoSizeMinTextSize = -1.0F;
    private float autoSizeMaxTextSize = -1.0F;
    private float autoSizeStepGranularity = -1.0F;
    private int gravity;
    private Typeface typeface;
    private ColorStateList textColor;
    private ColorStateList highlightColor;
    private int shadowColor;
    private String fontFamily;
    private boolean includeFontPadding;
    private boolean elegantTextHeight;
    private int breakStrategy;
    private int autoSizeMode;
    /**
     * Ascending, distinct, positive pixel sizes, or the shared EMPTY_INT_ARRAY. In uniform mode
     * this holds the expanded range, and it is the only auto-size value applyTo sends to the view
     * besides the mode.
     */
    private int[] autoSizeTextSizes;

    /**
     * Fields not set here keep Java defaults (0, 0.0F, false) until a setter or loadFromAttributes
     * assigns them.
     */
    TextAppearance() {
        this.typeface = Typeface.DEFAULT;
        this.textColor = DEFAULT_TEXT_COLOR;
        this.autoSizeMode = TextView.AUTO_SIZE_TEXT_TYPE_NONE;
        this.autoSizeTextSizes = LyricsUtils.EMPTY_INT_ARRAY;
        this.highlightColor = DEFAULT_HIGHLIGHT_COLOR;
    }

    ColorStateList getHighlightColor() {
        return this.highlightColor;
    }

    boolean setHighlightColor(ColorStateList color) {
        // Compares references, not colors, so a different ColorStateList with the same colors
        // still counts as a change and replaces the stored one.
        boolean changed = this.highlightColor != color;
        if (changed) {
            this.highlightColor = color;
        }

        return changed;
    }

    boolean setHighlightColor(int color) {
        return this.setHighlightColor(ColorStateList.valueOf(color));
    }

    /**
     * Sizes are converted with unit and metrics before the list is expanded. Negative sizes, a
     * step below 1 or max below min are rejected.
     */
    boolean setAutoSizeUniform(int minTextSize, int maxTextSize, int stepSize, int unit, DisplayMetrics metrics) {
        if (minTextSize < 0) {
            throw new IllegalArgumentException();
        } else if (maxTextSize < minTextSize) {
            throw new IllegalArgumentException();
        } else if (stepSize <= 0) {
            throw new IllegalArgumentException();
        } else {
            // The empty list makes updateAutoSizeConfig expand min to max by the step; with unit
            // px, min 12, max 14 and step 1, the stored sizes become 12, 13, 14.
            int[] autoSizeTextSizes = LyricsUtils.EMPTY_INT_ARRAY;
            float dimAutoSizeMin = TypedValue.applyDimension(unit, minTextSize, metrics);
            float dimAutoSizeMax = TypedValue.applyDimension(unit, maxTextSize, metrics);
            float dimAutoSizeStepSize = TypedValue.applyDimension(unit, stepSize, metrics);
            return this.updateAutoSizeConfig(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, dimAutoSizeMin, dimAutoSizeMax, dimAutoSizeStepSize, autoSizeTextSizes);
        }
    }

    /**
     * Turns an explicit list into uniform mode whose bounds are the smallest and largest kept
     * sizes. Example in px: 14, 0, 12, 14 sorts to 0, 12, 14, 14 and keeps 12 and 14, so min is 12
     * and max is 14. An empty list, or one with no positive size after conversion, clears
     * auto-size instead.
     */
    boolean setAutoSizePresetSizes(int[] textSizes, int unit, DisplayMetrics metrics) {
        int sizesLength = textSizes.length;
        int[] autoSizeTextSizes;
        if (sizesLength > 0) {
            int[] sizesToSort = new int[sizesLength];
            // Pixel sizes are copied unchanged; other units are converted with the metrics and
            // rounded to whole pixels.
            if (unit == TypedValue.COMPLEX_UNIT_PX) {
                for(int i = 0; i < sizesLength; ++i) {
                    sizesToSort[i] = textSizes[i];
                }
            } else {
                for(int i = 0; i < sizesLength; ++i) {
                    sizesToSort[i] = Math.round(TypedValue.applyDimension(unit, textSizes[i], metrics));
                }
            }

            // Sorting lets binarySearch over the filled prefix spot repeats, and puts the minimum
            // first and the maximum last.
            Arrays.sort(sizesToSort);
            autoSizeTextSizes = new int[sizesLength];
            int uniqueValidSizesLength = 0;

            // Keep only positive sizes, each once
            for(int i = 0; i < sizesLength; ++i) {
                int size = sizesToSort[i];
                if (size > 0 && Arrays.binarySearch(autoSizeTextSizes, 0, uniqueValidSizesLength, size) < 0) {
                    autoSizeTextSizes[uniqueValidSizesLength++] = size;
                }
            }

            if (uniqueValidSizesLength == 0) {
                autoSizeTextSizes = LyricsUtils.EMPTY_INT_ARRAY;
            } else if (uniqueValidSizesLength != sizesLength) {
                int[] uniqueSizes = new int[uniqueValidSizesLength];
                System.arraycopy(autoSizeTextSizes, 0, uniqueSizes, 0, uniqueValidSizesLength);
                autoSizeTextSizes = uniqueSizes;
            }
        } else {
            autoSizeTextSizes = LyricsUtils.EMPTY_INT_ARRAY;
        }

        int resultLength = autoSizeTextSizes.length;
        // The step is -1 because the explicit list, not a step, defines the sizes.
        return resultLength > 0 ? this.updateAutoSizeConfig(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, autoSizeTextSizes[0], autoSizeTextSizes[resultLength - 1], -1.0F, autoSizeTextSizes) : this.clearAutoSize();
    }

    boolean applyAutoSizeType(int autoSizeType, DisplayMetrics metrics) {
        boolean result;
        // Uniform mode uses the fixed 12sp to 112sp range with a 1px step, which
        // updateAutoSizeConfig expands; any other type clears auto-size.
        if (autoSizeType == TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) {
            float dimAutoSizeMin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0F, metrics);
            float dimAutoSizeMax = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 112.0F, metrics);
            float dimAutoSizeStepSize = 1.0F;
            int[] autoSizeTextSizes = LyricsUtils.EMPTY_INT_ARRAY;
            result = this.updateAutoSizeConfig(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, dimAutoSizeMin, dimAutoSizeMax, dimAutoSizeStepSize, autoSizeTextSizes);
        } else {
            result = this.clearAutoSize();
        }

        return result;
    }

    /**
     * Resets to mode NONE with every bound at -1 and no sizes, the same auto-size state a new
     * instance starts with.
     */
    private boolean clearAutoSize() {
        float dimAutoSizeMin = -1.0F;
        float dimAutoSizeMax = -1.0F;
        float dimAutoSizeStepSize = -1.0F;
        int[] autoSizeTextSizes = LyricsUtils.EMPTY_INT_ARRAY;
        return this.updateAutoSizeConfig(TextView.AUTO_SIZE_TEXT_TYPE_NONE, dimAutoSizeMin, dimAutoSizeMax, dimAutoSizeStepSize, autoSizeTextSizes);
    }

    /**
     * Stores the mode and the three bounds, builds the size list when needed, and returns true if
     * any of them differ from before. Floats are compared with !=, so -1 against -1 counts as
     * unchanged.
     */
    private boolean updateAutoSizeConfig(int autoSizeMode, float autoSizeMinTextSize, float autoSizeMaxTextSize, float autoSizeStepGranularity, int[] autoSizeTextSizes) {
        boolean changed = false;
        if (this.autoSizeMode != autoSizeMode) {
            this.autoSizeMode = autoSizeMode;
            changed = true;
        }

        if (this.autoSizeMinTextSize != autoSizeMinTextSize) {
            this.autoSizeMinTextSize = autoSizeMinTextSize;
            changed = true;
        }

        if (this.autoSizeMaxTextSize != autoSizeMaxTextSize) {
            this.autoSizeMaxTextSize = autoSizeMaxTextSize;
            changed = true;
        }

        if (this.autoSizeStepGranularity != autoSizeStepGranularity) {
            this.autoSizeStepGranularity = autoSizeStepGranularity;
            changed = true;
        }

        // Only uniform mode without an explicit list is expanded. autoSizeStepGranularity must be
        // positive here, because the counting loop below ends only once the rounded size passes
        // the rounded maximum.
        if (autoSizeMode == TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM && autoSizeTextSizes.length == 0) {
            // Count the steps from the minimum up to the maximum size
            float size = Math.round(autoSizeMinTextSize);
            int sizesCount = 1;
            // Example: min 10, max 12, step 0.5 visits 10.5, 11, 11.5 and 12, then stops at 12.5,
            // which rounds to 13, so the count is 5.
            while (true) {
                size += autoSizeStepGranularity;
                if (Math.round(size) > Math.round(autoSizeMaxTextSize)) {
                    break;
                }
                sizesCount++;
            }

            int[] countedSizes = new int[sizesCount];
            int autoSizeTextSizesLength = 0;
            // Starts again from the minimum and rounds each step, skipping non-positive and
            // repeated rounded sizes; the example above yields 10, 11, 12, because 10.5 rounds to
            // 11 and 11.5 to 12. Values ascend, so binarySearch over the filled prefix finds
            // repeats.
            for(int i = 0; i < sizesCount; ++i) {
                int roundedSize = Math.round(autoSizeMinTextSize);
                if (roundedSize > 0 && Arrays.binarySearch(countedSizes, 0, autoSizeTextSizesLength, roundedSize) < 0) {
                    countedSizes[autoSizeTextSizesLength] = roundedSize;
                    autoSizeTextSizesLength++;
                }

                // Only the parameter copy advances; the field was stored above, so the saved
                // minimum is unaffected.
                autoSizeMinTextSize += autoSizeStepGranularity;
            }

            if (autoSizeTextSizesLength == 0) {
                autoSizeTextSizes = LyricsUtils.EMPTY_INT_ARRAY;
            } else if (autoSizeTextSizesLength != sizesCount) {
                // Copies out just the kept sizes when repeats or non-positive values were skipped.
                int[] filteredSizes = new int[autoSizeTextSizesLength];
                System.arraycopy(countedSizes, 0, filteredSizes, 0, autoSizeTextSizesLength);
                autoSizeTextSizes = filteredSizes;
            } else {
                autoSizeTextSizes = countedSizes;
            }
        } else if (autoSizeTextSizes.length <= 0) {
            // Outside the expanding case, an empty list is replaced by the shared EMPTY_INT_ARRAY.
            autoSizeTextSizes = LyricsUtils.EMPTY_INT_ARRAY;
        }

        // Compares contents, so an identical recomputed list reports no change and the stored
        // array is kept.
        if (!Arrays.equals(this.autoSizeTextSizes, autoSizeTextSizes)) {
            this.autoSizeTextSizes = autoSizeTextSizes;
            changed = true;
        }

        return changed;
    }

    boolean setBreakStrategy(int breakStrategy) {
        boolean changed = this.breakStrategy != breakStrategy;
        if (changed) {
            this.breakStrategy = breakStrategy;
        }

        return changed;
    }

    boolean setElegantTextHeight(boolean elegantTextHeight) {
        boolean changed = this.elegantTextHeight != elegantTextHeight;
        if (changed) {
            this.elegantTextHeight = elegantTextHeight;
        }

        return changed;
    }

    boolean setGravity(int gravity) {
        // Missing axes get defaults: 0 becomes START | TOP, and CENTER_VERTICAL alone gains START.
        // The completed value is what is compared and stored.
        if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity) == 0) {
            gravity |= Gravity.START;
        }

        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.TOP;
        }

        boolean changed = this.gravity != gravity;
        if (changed) {
            this.gravity = gravity;
        }

        return changed;
    }

    boolean setIncludeFontPadding(boolean includeFontPadding) {
        boolean changed = this.includeFontPadding != includeFontPadding;
        if (changed) {
            this.includeFontPadding = includeFontPadding;
        }

        return changed;
    }

    boolean setLetterSpacing(float letterSpacing) {
        boolean changed = this.letterSpacing != letterSpacing;
        if (changed) {
            this.letterSpacing = letterSpacing;
        }

        return changed;
    }

    boolean setLineSpacing(float lineSpacingExtra, float lineSpacingMultiplier) {
        // Both values are replaced together when either one differs.
        boolean changed = this.lineSpacingExtra != lineSpacingExtra || this.lineSpacingMultiplier != lineSpacingMultiplier;
        if (changed) {
            this.lineSpacingExtra = lineSpacingExtra;
            this.lineSpacingMultiplier = lineSpacingMultiplier;
        }

        return changed;
    }

    boolean setShadowLayer(float shadowRadius, float shadowDx, float shadowDy, int shadowColor) {
        // A radius of zero or less means no shadow, so the color and offsets are zeroed too; every
        // disabled shadow then stores the same values and compares equal.
        if (shadowRadius <= 0.0F) {
            shadowColor = 0;
            shadowDx = 0.0F;
            shadowDy = 0.0F;
        }

        boolean changed = this.shadowRadius != shadowRadius || this.shadowDx != shadowDx || this.shadowDy != shadowDy || this.shadowColor != shadowColor;
        if (changed) {
            this.shadowRadius = shadowRadius;
            this.shadowDx = shadowDx;
            this.shadowDy = shadowDy;
            this.shadowColor = shadowColor;
        }

        return changed;
    }

    Typeface getTypeface() {
        return this.typeface;
    }

    boolean setTypeface(Typeface typeface) {
        // null falls back to Typeface.DEFAULT. Setting a typeface directly also drops faked bold
        // and skew, so it reports a change when either was active, even if the typeface is the
        // same.
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }

        boolean changed = this.typeface != typeface || this.fakeBold || this.textSkewX != 0.0F;
        if (changed) {
            this.typeface = typeface;
            this.fakeBold = false;
            this.textSkewX = 0.0F;
        }

        return changed;
    }

    /**
     * Picks a typeface for the requested style and fakes the style bits the chosen typeface lacks:
     * missing bold sets fakeBold, missing italic sets a skew of -0.25. Example: style BOLD |
     * ITALIC on a typeface whose style is BOLD leaves ITALIC wanted, so the skew is -0.25 and
     * fakeBold stays false. A style of 0 or less fakes nothing.
     */
    boolean applyTypefaceStyle(Typeface family, int style) {
        boolean changed = false;
        Typeface typeface;
        float textSkewX;
        // When the current typeface is the requested family and already has the style, it is kept
        // as is.
        if (this.typeface == family && this.typeface.getStyle() == style) {
            typeface = this.typeface;
        } else {
            if (family == null) {
                // With no family, italic styles use defaultFromStyle, bold without italic uses
                // DEFAULT_BOLD, and anything else, including a negative style, uses DEFAULT.
                if (style > 0 && (style & Typeface.ITALIC) != 0) {
                    family = Typeface.defaultFromStyle(style);
                } else if (style > 0 && (style & Typeface.BOLD) != 0) {
                    family = Typeface.DEFAULT_BOLD;
                } else {
                    family = Typeface.DEFAULT;
                }
            } else if (family.getStyle() != style) {
                // A given family in another style is derived with Typeface.create.
                family = Typeface.create(family, style);
            }

            typeface = family;
        }

        boolean fakeBold = false;
        int wantedStyle;
        // Style bits the typeface lacks are faked with bold and skew
        if (style > 0) {
            wantedStyle = style & ~typeface.getStyle();
        } else {
            wantedStyle = 0;
        }

        if ((wantedStyle & Typeface.BOLD) != 0) {
            fakeBold = true;
        }

        if ((wantedStyle & Typeface.ITALIC) != 0) {
            textSkewX = -0.25F;
        } else {
            textSkewX = 0.0F;
        }

        if (this.typeface != typeface || this.fakeBold != fakeBold || this.textSkewX != textSkewX) {
            changed = true;
        }

        if (changed) {
            this.typeface = typeface;
            this.fakeBold = fakeBold;
            this.textSkewX = textSkewX;
        }

        return changed;
    }

    boolean setTextColor(int color) {
        return setTextColors(ColorStateList.valueOf(color));
    }

    boolean setTextColors(ColorStateList color) {
        boolean changed = this.textColor != color;
        if (changed) {
            this.textColor = color;
        }

        return changed;
    }

    boolean setTextScaleX(float textScaleX) {
        boolean changed = false;
        if (this.textScaleX != textScaleX) {
            changed = true;
        }

        if (changed) {
            this.textScaleX = textScaleX;
        }

        return changed;
    }

    boolean setTextSizeSp(float size, DisplayMetrics metrics) {
        return this.setTextSizeForUnit(TypedValue.COMPLEX_UNIT_SP, size, metrics);
    }

    /**
     * The size is stored in pixels after conversion, so change detection compares pixel values
     * rather than the unit and number passed in.
     */
    boolean setTextSizeForUnit(int unit, float size, DisplayMetrics metrics) {
        float dimension = TypedValue.applyDimension(unit, size, metrics);
        return this.setTextSize(dimension);
    }

    private boolean setTextSize(float textSize) {
        boolean changed = false;
        if (this.textSize != textSize) {
            changed = true;
        }

        if (changed) {
            this.textSize = textSize;
        }

        return changed;
    }

    /**
     * A named family that Typeface.create resolves wins and goes through setTypeface, which clears
     * faked bold and skew. Otherwise the index picks a generic family (1 sans-serif, 2 serif, 3
     * monospace); any other index leaves it null, and applyTypefaceStyle then picks a default from
     * the style.
     */
    private void applyTypeface(String family, int typefaceIndex, int style) {
        Typeface tf = null;
        if (family != null) {
            tf = Typeface.create(family, style);
            if (tf != null) {
                setTypeface(tf);
                return;
            }
        }

        switch (typefaceIndex) {
            case 1:
                tf = Typeface.SANS_SERIF;
                break;
            case 2:
                tf = Typeface.SERIF;
                break;
            case 3:
                tf = Typeface.MONOSPACE;
        }

        applyTypefaceStyle(tf, style);
    }

    /**
     * Reads each value through m, which maps a fixed key to an index in a. A key missing from m
     * (read as -1), or an index with no value in a, falls back to the default written in that
     * branch. Values go through the setters in a fixed order, with auto-size last, and their
     * change flags are ignored.
     */
    void loadFromAttributes(Context context, TypedArray a, SparseIntArray m) {
        Resources r = context.getResources();
        Resources.Theme theme = context.getTheme();
        DisplayMetrics metrics = r.getDisplayMetrics();

        int gravity;
        int idx = m.get(131072, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            gravity = a.getInt(idx, Gravity.START | Gravity.TOP);
        } else {
            gravity = Gravity.START | Gravity.TOP;
        }

        setGravity(gravity);

        int tfId;
        idx = m.get(131073, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            tfId = a.getInt(idx, -1);
        } else {
            tfId = -1;
        }

        int textStyle;
        idx = m.get(131074, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            textStyle = a.getInt(idx, -1);
        } else {
            textStyle = -1;
        }

        String familyName;
        boolean hasTypeface;
        idx = m.get(131085, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            hasTypeface = true;
            familyName = a.getString(idx);
        } else {
            hasTypeface = false;
            familyName = null;
        }

        // familyName is non-null only when the family attribute is present, so without it
        // applyTypeface falls back to the index and the style.
        if (tfId == -1 || hasTypeface) {
            applyTypeface(familyName, tfId, textStyle);
        } else {
            applyTypeface(null, tfId, textStyle);
        }

        // Attribute sizes come back as whole pixels, while the fallback keeps the unrounded float,
        // e.g. 52.5px for 20sp at a scaled density of 2.625.
        float defaultSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20.0F, metrics);
        float textSize;
        idx = m.get(131075, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            textSize = a.getDimensionPixelSize(idx, (int) defaultSize);
        } else {
            textSize = defaultSize;
        }

        setTextSize(textSize);

        int textColorId;
        idx = m.get(131076, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            textColorId = idx;
        } else {
            textColorId = -1;
        }

        // A missing or unresolvable color falls back to the theme's primary text color, which
        // getDefaultTextColor flattens to one color.
        ColorStateList textColorStateList = null;
        if (textColorId >= 0) {
            textColorStateList = a.getColorStateList(textColorId);
        }

        if (textColorStateList == null) {
            textColorStateList = getDefaultTextColor(theme);
        }

        setTextColors(textColorStateList);

        idx = m.get(131077, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            // defaultSize is reused from here on as a scratch float: first for the text scale,
            // then for the shadow radius, then for letter spacing.
            defaultSize = a.getFloat(idx, 1.0F);
        } else {
            defaultSize = 1.0F;
        }

        setTextScaleX(defaultSize);

        idx = m.get(131081, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            defaultSize = a.getFloat(idx, 0.0F);
        } else {
            defaultSize = 0.0F;
        }

        float shadowDx;
        idx = m.get(131079, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            shadowDx = a.getFloat(idx, 0.0F);
        } else {
            shadowDx = 0.0F;
        }

        float shadowDy;
        idx = m.get(131080, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            shadowDy = a.getFloat(idx, 0.0F);
        } else {
            shadowDy = 0.0F;
        }

        int shadowColor;
        idx = m.get(131078, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            shadowColor = a.getInt(idx, 0);
        } else {
            shadowColor = 0;
        }

        // The radius defaults to 0, and then setShadowLayer zeroes the offsets and color whatever
        // was read.
        setShadowLayer(defaultSize, shadowDx, shadowDy, shadowColor);

        boolean includeFontPadding;
        idx = m.get(131082, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            includeFontPadding = a.getBoolean(idx, true);
        } else {
            includeFontPadding = true;
        }

        setIncludeFontPadding(includeFontPadding);

        float lineSpacingExtra;
        idx = m.get(131083, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            // The extra spacing is read as a pixel dimension, the multiplier as a plain float
            // defaulting to 1.
            lineSpacingExtra = a.getDimensionPixelSize(idx, (int) 0.0F);
        } else {
            lineSpacingExtra = 0.0F;
        }

        float lineSpacingMultiplier;
        idx = m.get(131084, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            lineSpacingMultiplier = a.getFloat(idx, 1.0F);
        } else {
            lineSpacingMultiplier = 1.0F;
        }

        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);

        boolean elegantTextHeight;
        idx = m.get(131086, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            elegantTextHeight = a.getBoolean(idx, false);
        } else {
            elegantTextHeight = false;
        }

        setElegantTextHeight(elegantTextHeight);

        idx = m.get(131087, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            defaultSize = a.getFloat(idx, 0.0F);
        } else {
            defaultSize = 0.0F;
        }

        setLetterSpacing(defaultSize);

        int breakStrategy;
        idx = m.get(131089, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            // Line breaking defaults to BREAK_STRATEGY_HIGH_QUALITY when unset.
            breakStrategy = a.getInt(idx, Layout.BREAK_STRATEGY_HIGH_QUALITY);
        } else {
            breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY;
        }

        setBreakStrategy(breakStrategy);

        ColorStateList highlightColorStateList = null;
        // textColorId is reused for the highlight color's index; without a usable color the shared
        // DEFAULT_HIGHLIGHT_COLOR is stored.
        idx = m.get(131095, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            textColorId = idx;
        } else {
            textColorId = -1;
        }

        if (textColorId >= 0) {
            highlightColorStateList = a.getColorStateList(textColorId);
        }

        if (highlightColorStateList == null) {
            highlightColorStateList = TextAppearance.DEFAULT_HIGHLIGHT_COLOR;
        }

        setHighlightColor(highlightColorStateList);

        int mode;
        idx = m.get(131090, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            mode = a.getInt(idx, TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        } else {
            mode = TextView.AUTO_SIZE_TEXT_TYPE_NONE;
        }

        float autoSizeStepGranularity;
        idx = m.get(131091, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            autoSizeStepGranularity = a.getDimension(idx, -1.0F);
        } else {
            autoSizeStepGranularity = -1.0F;
        }

        float autoSizeMinTextSize;
        idx = m.get(131093, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            autoSizeMinTextSize = a.getDimension(idx, -1.0F);
        } else {
            autoSizeMinTextSize = -1.0F;
        }

        float autoSizeMaxTextSize;
        idx = m.get(131094, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            autoSizeMaxTextSize = a.getDimension(idx, -1.0F);
        } else {
            autoSizeMaxTextSize = -1.0F;
        }

        int[] autoSizeTextSizes = LyricsUtils.EMPTY_INT_ARRAY;
        idx = m.get(131092, -1);
        if (idx >= 0 && a.hasValue(idx)) {
            // A referenced array resource supplies the preset sizes. Entries that do not resolve
            // read as -1 and are later dropped by setAutoSizePresetSizes, which keeps only
            // positive sizes.
            int autoSizeTextSizesId = a.getResourceId(idx, 0);
            if (autoSizeTextSizesId > 0) {
                TypedArray autoSizePresetTypedArray = a.getResources().obtainTypedArray(autoSizeTextSizesId);
                int autoSizeTextSizeCount = autoSizePresetTypedArray.length();
                autoSizeTextSizes = new int[autoSizeTextSizeCount];
                if (autoSizeTextSizeCount > 0) {
                    for(int i = 0; i < autoSizeTextSizeCount; ++i) {
                        autoSizeTextSizes[i] = autoSizePresetTypedArray.getDimensionPixelSize(i, -1);
                    }
                }

                // The array is recycled once every size has been copied out.
                autoSizePresetTypedArray.recycle();
            }
        }

        // In uniform mode a preset list takes precedence, and the min, max and step attributes are
        // then ignored.
        if (mode == TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) {
            if (autoSizeTextSizes.length > 0) {
                // Sizes are already in pixels, hence COMPLEX_UNIT_PX.
                setAutoSizePresetSizes(autoSizeTextSizes, TypedValue.COMPLEX_UNIT_PX, metrics);
            } else {
                // Unset bounds default to 12sp and 112sp with a 1px step. They are already pixels,
                // so they are rounded and passed as COMPLEX_UNIT_PX.
                float stepSize = autoSizeStepGranularity != -1.0F ? autoSizeStepGranularity : 1.0F;
                float minSize = autoSizeMinTextSize == -1.0F ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0F, metrics) : autoSizeMinTextSize;
                float maxSize = autoSizeMaxTextSize == -1.0F ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 112.0F, metrics) : autoSizeMaxTextSize;
                // A step attribute that rounds to 0 or less, such as 0.4px, or a maximum below the
                // minimum, makes setAutoSizeUniform throw IllegalArgumentException.
                setAutoSizeUniform(Math.round(minSize), Math.round(maxSize), Math.round(stepSize), TypedValue.COMPLEX_UNIT_PX, metrics);
            }
        } else {
            // Any mode other than UNIFORM reaches here and clears auto-size.
            applyAutoSizeType(mode, metrics);
        }

    }

    /**
     * Pushes every stored value onto the view in one pass, whether or not it changed. Auto-size is
     * sent as the stored pixel list, so a uniform range reaches the view as its expanded sizes
     * rather than as min, max and step.
     */
    void applyTo(LyricsTextView view) {
        view.setGravity(this.getGravity());
        view.applyTypeface(this.getTypeface(), this.isFakeBold(), this.getTextSkewX());
        view.setRawTextSize(this.getTextSize());
        view.setTextColor(this.getTextColor());
        view.setTextScaleX(this.getTextScaleX());
        view.applyShadow(this.getShadowRadius(), this.getShadowDx(), this.getShadowDy(), this.getShadowColor());
        view.setIncludeFontPadding(this.isIncludeFontPadding());
        view.setLineSpacing(this.getLineSpacingExtra(), this.getLineSpacingMultiplier());
        view.setElegantTextHeight(this.isElegantTextHeight());
        view.setLetterSpacing(this.getLetterSpacing());
        view.setBreakStrategy(this.getBreakStrategy());
        if (this.getAutoSizeMode() == TextView.AUTO_SIZE_TEXT_TYPE_NONE) {
            view.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        } else {
            view.setAutoSizePresetSizes(this.getAutoSizeTextSizes(), TypedValue.COMPLEX_UNIT_PX);
        }

        view.setAnimationColor(this.getHighlightColor());
    }

    /**
     * Copies field by field; the size array, typeface and color lists are shared with src by
     * reference, not duplicated. The setters here replace those references rather than write into
     * them.
     */
    void copyFrom(TextAppearance src) {
        this.gravity = src.gravity;
        this.typeface = src.typeface;
        this.fakeBold = src.fakeBold;
        this.textSkewX = src.textSkewX;
        this.textSize = src.textSize;
        this.textColor = src.textColor;
        this.textScaleX = src.textScaleX;
        this.shadowRadius = src.shadowRadius;
        this.shadowDx = src.shadowDx;
        this.shadowDy = src.shadowDy;
        this.shadowColor = src.shadowColor;
        this.includeFontPadding = src.includeFontPadding;
        this.lineSpacingExtra = src.lineSpacingExtra;
        this.lineSpacingMultiplier = src.lineSpacingMultiplier;
        this.elegantTextHeight = src.elegantTextHeight;
        this.letterSpacing = src.letterSpacing;
        this.fontFamily = src.fontFamily;
        this.breakStrategy = src.breakStrategy;
        this.autoSizeMode = src.autoSizeMode;
        this.autoSizeMinTextSize = src.autoSizeMinTextSize;
        this.autoSizeMaxTextSize = src.autoSizeMaxTextSize;
        this.autoSizeStepGranularity = src.autoSizeStepGranularity;
        this.autoSizeTextSizes = src.autoSizeTextSizes;
        this.highlightColor = src.highlightColor;
    }

    boolean isFakeBold() {
        return this.fakeBold;
    }

    int getGravity() {
        return this.gravity;
    }

    float getShadowDx() {
        return this.shadowDx;
    }

    float getShadowDy() {
        return this.shadowDy;
    }

    float getShadowRadius() {
        return this.shadowRadius;
    }

    boolean isIncludeFontPadding() {
        return this.includeFontPadding;
    }

    int getShadowColor() {
        return this.shadowColor;
    }

    float getLetterSpacing() {
        return this.letterSpacing;
    }

    float getLineSpacingExtra() {
        return this.lineSpacingExtra;
    }

    float getLineSpacingMultiplier() {
        return this.lineSpacingMultiplier;
    }

    ColorStateList getTextColor() {
        return this.textColor;
    }

    float getTextScaleX() {
        return this.textScaleX;
    }

    float getTextSize() {
        return this.textSize;
    }

    float getTextSkewX() {
        return this.textSkewX;
    }

    boolean isElegantTextHeight() {
        return this.elegantTextHeight;
    }

    int getBreakStrategy() {
        return this.breakStrategy;
    }

    int getAutoSizeMode() {
        return this.autoSizeMode;
    }

    int[] getAutoSizeTextSizes() {
        return this.autoSizeTextSizes;
    }

    /**
     * Rounds the stored float; an unset value of -1 reads as -1.
     */
    int getAutoSizeStepGranularity() {
        return Math.round(this.autoSizeStepGranularity);
    }

    int getAutoSizeMinTextSize() {
        return Math.round(this.autoSizeMinTextSize);
    }

    int getAutoSizeMaxTextSize() {
        return Math.round(this.autoSizeMaxTextSize);
    }

    /**
     * Resolves the theme's textColorPrimary and keeps only its default color, so state-dependent
     * colors are dropped; if none resolves, DEFAULT_TEXT_COLOR is returned.
     */
    private static ColorStateList getDefaultTextColor(Resources.Theme theme) {
        TypedArray a;
        // The lock covers only the shared TEMP_VALUE while the attribute is resolved and the
        // styled attributes are obtained; reading and recycling the result happen outside it.
        synchronized(LOCK) {
            TypedValue result = TEMP_VALUE;
            theme.resolveAttribute(android.R.attr.textColorPrimary, result, true);
            a = theme.obtainStyledAttributes(result.data, new int[]{android.R.attr.textColorPrimary});
        }

        ColorStateList c = a.getColorStateList(0);
        a.recycle();
        return c != null ? ColorStateList.valueOf(c.getDefaultColor()) : DEFAULT_TEXT_COLOR;
    }

    static {
        // ColorStateList.valueOf(0) is fully transparent and is the last fallback for the text
        // color.
        DEFAULT_TEXT_COLOR = ColorStateList.valueOf(0);
        DEFAULT_HIGHLIGHT_COLOR = ColorStateList.valueOf(Color.parseColor("#F48F21"));
    }
}
