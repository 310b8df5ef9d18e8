/*
 * Keeps the styling for lyric views. For each LyricsType it holds one text appearance, one
 * padding-and-background style and one layout-params applier, plus a shared padding-and-background
 * style for the containing group. The constructor fills the three maps for every enum constant, so
 * a lookup by any type finds an entry. Attributes are loaded in bulk by applyAttributes or copied
 * from another set, and single values are changed or read through the per-type setters and
 * getters. applyTo and applyToGroup push the stored styles onto a view or a group.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds styles of text (color and appearance), box (padding and background drawable),
 * and {@link ViewGroup.LayoutParams} of every {@link LyricsContent.LyricsType}.
 */
final class ScriptStyleSet {
    /**
     * This shared style covers the whole group and is separate from the per-type box styles; it is
     * read and written by the item methods and by applyToGroup.
     */
    private final ViewPaddingBackground commonStyle = new ViewPaddingBackground();
    /**
     * Each value in these maps is a distinct object, so changing one type's style leaves the other
     * types alone.
     */
    private final Map<LyricsContent.LyricsType, TextAppearance> textStyles = new EnumMap<>(LyricsContent.LyricsType.class);
    private final Map<LyricsContent.LyricsType, ViewPaddingBackground> boxStyles = new EnumMap<>(LyricsContent.LyricsType.class);
    private final Map<LyricsContent.LyricsType, LayoutParamsApplier> layoutStyles = new EnumMap<>(LyricsContent.LyricsType.class);

    ScriptStyleSet(Class viewClass) {
        for(LyricsContent.LyricsType type: LyricsContent.LyricsType.values()) {
            textStyles.put(type, new TextAppearance());
            boxStyles.put(type, new ViewPaddingBackground());
            // Each type gets its own applier, built from the view class given to the constructor.
            layoutStyles.put(type, LayoutParamsApplier.forClass(viewClass));
        }
    }

    void applyAttributes(Context context, TypedArray a, Map<LyricsContent.LyricsType, SparseIntArray> idsForType, SparseIntArray commonIds) {
        // The shared style reads its values with commonIds. Each type then reads the same
        // TypedArray through its own id map, so one array can hold attributes for every type.
        commonStyle.loadFromAttributes(context, a, commonIds);

        for(LyricsContent.LyricsType type: LyricsContent.LyricsType.values()) {
            SparseIntArray ids = idsForType.get(type);
            // All three style objects of a type use that type's id map to find their attributes.
            textStyles.get(type).loadFromAttributes(context, a, ids);
            boxStyles.get(type).loadFromAttributes(context, a, ids);
            layoutStyles.get(type).readAttributes(context, a, ids);
        }
    }

    void applyTo(LyricsTextView view) {
        // The view's script picks the style entry. Layout params are set first, then padding and
        // background, then the text appearance.
        layoutStyles.get(view.getScript()).apply(view);
        boxStyles.get(view.getScript()).applyTo(view);
        textStyles.get(view.getScript()).applyTo(view);
    }

    void copyFrom(ScriptStyleSet other) {
        // Copying a set onto itself does nothing.
        if(this == other) {
            return;
        }
        // Entries are updated in place through copyFrom; the maps keep their own objects and are
        // never pointed at the other set's objects.
        commonStyle.copyFrom(other.commonStyle);
        for(LyricsContent.LyricsType type: LyricsContent.LyricsType.values()) {
            textStyles.get(type).copyFrom(other.textStyles.get(type));
            boxStyles.get(type).copyFrom(other.boxStyles.get(type));
            layoutStyles.get(type).copyFrom(other.layoutStyles.get(type));
        }
    }

    /**
     * Layout getters read the type's applier. The start, end, left and right variants also take
     * the view and pass it through.
     */
    int getLayoutStartMargin(LyricsContent.LyricsType type, View view) {
        return layoutStyles.get(type).getStartMargin(view);
    }

    int getLayoutTopMargin(LyricsContent.LyricsType type) {
        return layoutStyles.get(type).getTopMargin();
    }

    int getLayoutWidth(LyricsContent.LyricsType type) {
        return layoutStyles.get(type).getWidth();
    }

    /**
     * Text getters read the stored TextAppearance for the type, not a live view.
     */
    float getLetterSpacing(LyricsContent.LyricsType type) {
        return textStyles.get(type).getLetterSpacing();
    }

    /**
     * Padding getters read the per-type box style; the item padding getters further down read the
     * shared style instead.
     */
    int getPaddingBottom(LyricsContent.LyricsType type) {
        return boxStyles.get(type).getPaddingBottom();
    }

    int getPaddingEnd(LyricsContent.LyricsType type, View view) {
        return boxStyles.get(type).getPaddingEnd(view);
    }

    int getPaddingLeft(LyricsContent.LyricsType type, View view) {
        return boxStyles.get(type).getPaddingLeft(view);
    }

    int getPaddingRight(LyricsContent.LyricsType type, View view) {
        return boxStyles.get(type).getPaddingRight(view);
    }

    int getPaddingStart(LyricsContent.LyricsType type, View view) {
        return boxStyles.get(type).getPaddingStart(view);
    }

    int getPaddingTop(LyricsContent.LyricsType type) {
        return boxStyles.get(type).getPaddingTop();
    }

    int getShadowColor(LyricsContent.LyricsType type) {
        return textStyles.get(type).getShadowColor();
    }

    float getShadowDx(LyricsContent.LyricsType type) {
        return textStyles.get(type).getShadowDx();
    }

    float getShadowDy(LyricsContent.LyricsType type) {
        return textStyles.get(type).getShadowDy();
    }

    float getShadowRadius(LyricsContent.LyricsType type) {
        return textStyles.get(type).getShadowRadius();
    }

    float getLineSpacingExtra(LyricsContent.LyricsType type) {
        return textStyles.get(type).getLineSpacingExtra();
    }

    float getLineSpacingMultiplier(LyricsContent.LyricsType type) {
        return textStyles.get(type).getLineSpacingMultiplier();
    }

    /**
     * Returns the stored color list, which reaches a view only when applyTo runs.
     */
    ColorStateList getTextColor(LyricsContent.LyricsType type) {
        return textStyles.get(type).getTextColor();
    }

    float getTextScaleX(LyricsContent.LyricsType type) {
        return textStyles.get(type).getTextScaleX();
    }

    float getFontSize(LyricsContent.LyricsType type) {
        return textStyles.get(type).getTextSize();
    }

    Typeface getTypeface(LyricsContent.LyricsType type) {
        return textStyles.get(type).getTypeface();
    }

    /**
     * The setItem* methods change only the shared style, which reaches the screen through
     * applyToGroup.
     */
    void setItemBackground(Drawable drawable) {
        commonStyle.setDrawable(drawable);
    }

    void setItemBackgroundColor(int value) {
        commonStyle.setColor(value);
    }

    void setItemBackgroundResource(int drawableId, Context context) {
        commonStyle.setResourceBackground(drawableId, context);
    }

    /**
     * The animation color is stored as the text style's highlight color, given either as a single
     * color or as a color list.
     */
    void setAnimationColor(LyricsContent.LyricsType type, int color) {
        textStyles.get(type).setHighlightColor(color);
    }

    void setAnimationColorList(LyricsContent.LyricsType type, ColorStateList colors) {
        textStyles.get(type).setHighlightColor(colors);
    }

    void applyToGroup(ViewGroup group) {
        commonStyle.applyTo(group);
    }

    /**
     * Uniform auto-size takes the min, max and step in the given unit, with the display metrics
     * passed along.
     */
    void setAutoSizeTextTypeUniformWithConfiguration(LyricsContent.LyricsType type, int minTextSize, int maxTextSize, int stepGranularity, int unit, DisplayMetrics metrics) {
        textStyles.get(type).setAutoSizeUniform(minTextSize, maxTextSize, stepGranularity, unit, metrics);
    }

    /**
     * The defaults variant takes a line height and the metrics in place of explicit bounds.
     */
    void setAutoSizeTextTypeWithDefaults(LyricsContent.LyricsType type, int lineHeight, DisplayMetrics metrics) {
        textStyles.get(type).applyAutoSizeType(lineHeight, metrics);
    }

    /**
     * Per-type background setters change only that type's box style; the change reaches a view on
     * its next applyTo.
     */
    void setBackground(LyricsContent.LyricsType type, Drawable drawable) {
        boxStyles.get(type).setDrawable(drawable);
    }

    /**
     * The item getters below read the shared group style.
     */
    Drawable getItemBackground() {
        return commonStyle.getBackground();
    }

    void setBackgroundColor(LyricsContent.LyricsType type, int color) {
        boxStyles.get(type).setColor(color);
    }

    int getItemPaddingBottom() {
        return commonStyle.getPaddingBottom();
    }

    void setBackgroundResource(LyricsContent.LyricsType type, int resId, Context context) {
        boxStyles.get(type).setResourceBackground(resId, context);
    }

    int getItemPaddingEnd(View view) {
        return commonStyle.getPaddingEnd(view);
    }

    void setBreakStrategy(LyricsContent.LyricsType type, int breakStrategy) {
        textStyles.get(type).setBreakStrategy(breakStrategy);
    }

    int getItemPaddingLeft(View view) {
        return commonStyle.getPaddingLeft(view);
    }

    void setElegantTextHeight(LyricsContent.LyricsType type, boolean elegant) {
        textStyles.get(type).setElegantTextHeight(elegant);
    }

    int getItemPaddingRight(View view) {
        return commonStyle.getPaddingRight(view);
    }

    void setGravity(LyricsContent.LyricsType type, int gravity) {
        textStyles.get(type).setGravity(gravity);
    }

    int getItemPaddingStart(View view) {
        return commonStyle.getPaddingStart(view);
    }

    void setIncludeFontPadding(LyricsContent.LyricsType type, boolean includePadding) {
        textStyles.get(type).setIncludeFontPadding(includePadding);
    }

    int getItemPaddingTop() {
        return commonStyle.getPaddingTop();
    }

    /**
     * Layout gravity belongs to the applier, while setGravity above sets text gravity in the text
     * style.
     */
    void setLayoutGravity(LyricsContent.LyricsType type, int gravity) {
        layoutStyles.get(type).setGravity(gravity);
    }

    ColorStateList getAnimationColors(LyricsContent.LyricsType type) {
        return textStyles.get(type).getHighlightColor();
    }

    void setLayoutHeight(LyricsContent.LyricsType type, int height) {
        layoutStyles.get(type).setHeight(height);
    }

    /**
     * Auto-size getters report the values stored for the type.
     */
    int getAutoSizeMaxTextSize(LyricsContent.LyricsType type) {
        return textStyles.get(type).getAutoSizeMaxTextSize();
    }

    void setLayoutWidth(LyricsContent.LyricsType type, int width) {
        layoutStyles.get(type).setWidth(width);
    }

    int getAutoSizeMinTextSize(LyricsContent.LyricsType type) {
        return textStyles.get(type).getAutoSizeMinTextSize();
    }

    void setLetterSpacing(LyricsContent.LyricsType type, float letterSpacing) {
        textStyles.get(type).setLetterSpacing(letterSpacing);
    }

    int getAutoSizeStepGranularity(LyricsContent.LyricsType type) {
        return textStyles.get(type).getAutoSizeStepGranularity();
    }

    // boxStyles
    void setPadding(LyricsContent.LyricsType type, int l, int t, int r, int b) {
        // Padding is stored for the type's box in left, top, right, bottom order.
        boxStyles.get(type).setPadding(l, t, r, b);
    }

    int[] getAutoSizeTextAvailableSizes(LyricsContent.LyricsType type) {
        return textStyles.get(type).getAutoSizeTextSizes();
    }

    void setShadowLayer(LyricsContent.LyricsType type, float dx, float dy, float radius, int color) {
        // The arguments are passed on in a different order: radius first, then dx, dy and color.
        textStyles.get(type).setShadowLayer(radius, dx, dy, color);
    }

    int getAutoSizeTextType(LyricsContent.LyricsType type) {
        return textStyles.get(type).getAutoSizeMode();
    }

    void setTextColor(LyricsContent.LyricsType type, int color) {
        textStyles.get(type).setTextColor(color);
    }

    Drawable getBoxBackground(LyricsContent.LyricsType type) {
        return boxStyles.get(type).getBackground();
    }

    void setTextColorList(LyricsContent.LyricsType type, ColorStateList colors) {
        textStyles.get(type).setTextColors(colors);
    }

    int getBreakStrategy(LyricsContent.LyricsType type) {
        return textStyles.get(type).getBreakStrategy();
    }

    void setTextScaleX(LyricsContent.LyricsType type, float scaleX) {
        textStyles.get(type).setTextScaleX(scaleX);
    }

    int getGravity(LyricsContent.LyricsType type) {
        return textStyles.get(type).getGravity();
    }

    /**
     * setTextSize takes the size in sp, while setTextSizeWithUnit takes any unit constant; both
     * receive display metrics.
     */
    void setTextSize(LyricsContent.LyricsType type, float textSizeSp, DisplayMetrics metrics) {
        textStyles.get(type).setTextSizeSp(textSizeSp, metrics);
    }

    boolean getIncludeFontPadding(LyricsContent.LyricsType type) {
        return textStyles.get(type).isIncludeFontPadding();
    }

    void setTextSizeWithUnit(LyricsContent.LyricsType type, int unit, float textSize, DisplayMetrics metrics) {
        textStyles.get(type).setTextSizeForUnit(unit, textSize, metrics);
    }

    int getLayoutBottomMargin(LyricsContent.LyricsType type) {
        return layoutStyles.get(type).getBottomMargin();
    }

    void setTypeface(LyricsContent.LyricsType type, Typeface typeface) {
        textStyles.get(type).setTypeface(typeface);
    }

    int getLayoutEndMargin(LyricsContent.LyricsType type, View view) {
        return layoutStyles.get(type).getEndMargin(view);
    }

    /**
     * setTypeface stores the font as given, while this variant passes a style along with it.
     */
    void setTypefaceWithStyle(LyricsContent.LyricsType type, Typeface font, int style) {
        textStyles.get(type).applyTypefaceStyle(font, style);
    }

    /**
     * The layout getters at the end mirror the setters above and read the same applier.
     */
    int getLayoutGravity(LyricsContent.LyricsType type) {
        return layoutStyles.get(type).getGravity();
    }

    int getLayoutHeight(LyricsContent.LyricsType type) {
        return layoutStyles.get(type).getHeight();
    }

    int getLayoutLeftMargin(LyricsContent.LyricsType type, View view) {
        return layoutStyles.get(type).getLeftMargin(view);
    }

    int getLayoutRightMargin(LyricsContent.LyricsType type, View view) {
        return layoutStyles.get(type).getRightMargin(view);
    }

}
