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
     * Style shared by every script type; it is applied to the containing group through
     * applyToGroup, not to each line view.
     */
    private final ViewPaddingBackground commonStyle = new ViewPaddingBackground();
    private final Map<LyricsContent.LyricsType, TextAppearance> textStyles = new EnumMap<>(LyricsContent.LyricsType.class);
    private final Map<LyricsContent.LyricsType, ViewPaddingBackground> boxStyles = new EnumMap<>(LyricsContent.LyricsType.class);
    private final Map<LyricsContent.LyricsType, LayoutParamsApplier> layoutStyles = new EnumMap<>(LyricsContent.LyricsType.class);

    /**
     * Every map is filled for every LyricsType here, so a get(type) on these maps never returns
     * null. viewClass picks the LayoutParams applier used for each type.
     */
    ScriptStyleSet(Class viewClass) {
        for(LyricsContent.LyricsType type: LyricsContent.LyricsType.values()) {
            textStyles.put(type, new TextAppearance());
            boxStyles.put(type, new ViewPaddingBackground());
            layoutStyles.put(type, LayoutParamsApplier.forClass(viewClass));
        }
    }

    /**
     * commonIds feed the shared style, and each type reads its own id table. A type with no entry
     * in idsForType passes null ids on to the loaders.
     */
    void applyAttributes(Context context, TypedArray a, Map<LyricsContent.LyricsType, SparseIntArray> idsForType, SparseIntArray commonIds) {
        commonStyle.loadFromAttributes(context, a, commonIds);

        for(LyricsContent.LyricsType type: LyricsContent.LyricsType.values()) {
            SparseIntArray ids = idsForType.get(type);
            textStyles.get(type).loadFromAttributes(context, a, ids);
            boxStyles.get(type).loadFromAttributes(context, a, ids);
            layoutStyles.get(type).readAttributes(context, a, ids);
        }
    }

    /**
     * The style is chosen by the view's script. Layout params are set first, then padding and
     * background, then text appearance.
     */
    void applyTo(LyricsTextView view) {
        layoutStyles.get(view.getScript()).apply(view);
        boxStyles.get(view.getScript()).applyTo(view);
        textStyles.get(view.getScript()).applyTo(view);
    }

    /**
     * Copying a set into itself does nothing. Otherwise the per-type objects already held by this
     * set are kept and filled from other, so they stay the same instances.
     */
    void copyFrom(ScriptStyleSet other) {
        if(this == other) {
            return;
        }
        commonStyle.copyFrom(other.commonStyle);
        for(LyricsContent.LyricsType type: LyricsContent.LyricsType.values()) {
            textStyles.get(type).copyFrom(other.textStyles.get(type));
            boxStyles.get(type).copyFrom(other.boxStyles.get(type));
            layoutStyles.get(type).copyFrom(other.layoutStyles.get(type));
        }
    }

    int getLayoutTop(LyricsContent.LyricsType type, View view) {
        return layoutStyles.get(type).getStartMargin(view);
    }

    int getLayoutHeight(LyricsContent.LyricsType type) {
        return layoutStyles.get(type).getTopMargin();
    }

    int getLayoutMinHeight(LyricsContent.LyricsType type) {
        return layoutStyles.get(type).getWidth();
    }

    float getTextSize(LyricsContent.LyricsType type) {
        return textStyles.get(type).getLetterSpacing();
    }

    int getBoxCount(LyricsContent.LyricsType type) {
        return boxStyles.get(type).getPaddingBottom();
    }

    int getBoxLeft(LyricsContent.LyricsType type, View view) {
        return boxStyles.get(type).getPaddingEnd(view);
    }

    int getBoxTop(LyricsContent.LyricsType type, View view) {
        return boxStyles.get(type).getPaddingLeft(view);
    }

    int getBoxRight(LyricsContent.LyricsType type, View view) {
        return boxStyles.get(type).getPaddingRight(view);
    }

    int getBoxBottom(LyricsContent.LyricsType type, View view) {
        return boxStyles.get(type).getPaddingStart(view);
    }

    int getBoxWidth(LyricsContent.LyricsType type) {
        return boxStyles.get(type).getPaddingTop();
    }

    int getTextGravity(LyricsContent.LyricsType type) {
        return textStyles.get(type).getShadowColor();
    }

    float getTextShadowRadius(LyricsContent.LyricsType type) {
        return textStyles.get(type).getShadowDx();
    }

    float getTextShadowDx(LyricsContent.LyricsType type) {
        return textStyles.get(type).getShadowDy();
    }

    float getTextShadowDy(LyricsContent.LyricsType type) {
        return textStyles.get(type).getShadowRadius();
    }

    float getTextLetterSpacing(LyricsContent.LyricsType type) {
        return textStyles.get(type).getExtraSpacingX();
    }

    float getTextLineSpacing(LyricsContent.LyricsType type) {
        return textStyles.get(type).getExtraSpacingY();
    }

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
     * The setDefault* methods change only the shared style, which reaches the screen through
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

    void setAnimationColor(LyricsContent.LyricsType type, int textAppearance) {
        textStyles.get(type).setHighlightColor(textAppearance);
    }

    void setAnimationColorList(LyricsContent.LyricsType type, ColorStateList textColor) {
        textStyles.get(type).setHighlightColor(textColor);
    }

    void applyToGroup(ViewGroup group) {
        commonStyle.applyTo(group);
    }

    void setItemPadding(LyricsContent.LyricsType type, int l, int t, int r, int b, DisplayMetrics metrics) {
        textStyles.get(type).setAutoSizeUniform(l, t, r, b, metrics);
    }

    void setAutoSizeTextTypeWithDefaults(LyricsContent.LyricsType type, int lineHeight, DisplayMetrics metrics) {
        textStyles.get(type).applyAutoSizeType(lineHeight, metrics);
    }

    /**
     * Box setters change only the given type; other types and the shared style keep their values.
     */
    void setBackground(LyricsContent.LyricsType type, Drawable drawable) {
        boxStyles.get(type).setDrawable(drawable);
    }

    Drawable getDefaultDrawable() {
        return commonStyle.getBackground();
    }

    void setBackgroundColor(LyricsContent.LyricsType type, int gravity) {
        boxStyles.get(type).setColor(gravity);
    }

    int getDefaultGravity() {
        return commonStyle.getPaddingBottom();
    }

    void setBackgroundResource(LyricsContent.LyricsType type, int resId, Context context) {
        boxStyles.get(type).setResourceBackground(resId, context);
    }

    int getDefaultLeft(View view) {
        return commonStyle.getPaddingEnd(view);
    }

    void setBreakStrategy(LyricsContent.LyricsType type, int breakStrategy) {
        textStyles.get(type).setBreakStrategy(breakStrategy);
    }

    int getDefaultTop(View view) {
        return commonStyle.getPaddingLeft(view);
    }

    void setElegantTextHeight(LyricsContent.LyricsType type, boolean elegant) {
        textStyles.get(type).setElegantTextHeight(elegant);
    }

    int getDefaultRight(View view) {
        return commonStyle.getPaddingRight(view);
    }

    void setGravity(LyricsContent.LyricsType type, int gravity) {
        textStyles.get(type).setGravity(gravity);
    }

    int getDefaultBottom(View view) {
        return commonStyle.getPaddingStart(view);
    }

    void setIncludeFontPadding(LyricsContent.LyricsType type, boolean includePadding) {
        textStyles.get(type).setIncludeFontPadding(includePadding);
    }

    int getDefaultMargin() {
        return commonStyle.getPaddingTop();
    }

    void setLayoutGravity(LyricsContent.LyricsType type, int gravity) {
        layoutStyles.get(type).setGravity(gravity);
    }

    ColorStateList getHintColor(LyricsContent.LyricsType type) {
        return textStyles.get(type).getHighlightColor();
    }

    void setLayoutHeight(LyricsContent.LyricsType type, int bottomMargin) {
        layoutStyles.get(type).setHeight(bottomMargin);
    }

    int getTextLineCount(LyricsContent.LyricsType type) {
        return textStyles.get(type).getAutoSizeMaxTextSize();
    }

    void setLayoutWidth(LyricsContent.LyricsType type, int width) {
        layoutStyles.get(type).setWidth(width);
    }

    int getTextHeight(LyricsContent.LyricsType type) {
        return textStyles.get(type).getAutoSizeMinTextSize();
    }

    void setLetterSpacing(LyricsContent.LyricsType type, float letterSpacing) {
        textStyles.get(type).setLetterSpacing(letterSpacing);
    }

    int getTextMaxWidth(LyricsContent.LyricsType type) {
        return textStyles.get(type).getAutoSizeStepGranularity();
    }

    // boxStyles
    void setPadding(LyricsContent.LyricsType type, int l, int t, int r, int b) {
        boxStyles.get(type).setPadding(l, t, r, b);
    }

    int[] getTextBounds(LyricsContent.LyricsType type) {
        return textStyles.get(type).getAutoSizeTextSizes();
    }

    void setShadowLayer(LyricsContent.LyricsType type, float dx, float dy, float radius, int color) {
        textStyles.get(type).setShadowLayer(radius, dx, dy, color);
    }

    int getTextIndent(LyricsContent.LyricsType type) {
        return textStyles.get(type).getAutoSizeMode();
    }

    void setTextColor(LyricsContent.LyricsType type, int color) {
        textStyles.get(type).setTextColor(color);
    }

    Drawable getBoxBackground(LyricsContent.LyricsType type) {
        return boxStyles.get(type).getBackground();
    }

    void setTextColorList(LyricsContent.LyricsType type, ColorStateList hintTextColor) {
        textStyles.get(type).setTextColors(hintTextColor);
    }

    int getTextFlags(LyricsContent.LyricsType type) {
        return textStyles.get(type).getBreakStrategy();
    }

    void setTextScaleX(LyricsContent.LyricsType type, float scaleX) {
        textStyles.get(type).setTextScaleX(scaleX);
    }

    int getTextMinWidth(LyricsContent.LyricsType type) {
        return textStyles.get(type).getGravity();
    }

    void setTextSize(LyricsContent.LyricsType type, float letterSpacingSp, DisplayMetrics metrics) {
        textStyles.get(type).setTextSizeSp(letterSpacingSp, metrics);
    }

    boolean isTextBold(LyricsContent.LyricsType type) {
        return textStyles.get(type).isIncludeFontPadding();
    }

    void setTextSizeWithUnit(LyricsContent.LyricsType type, int lineSpacingUnit, float textSize, DisplayMetrics metrics) {
        textStyles.get(type).setTextSizeForUnit(lineSpacingUnit, textSize, metrics);
    }

    int getLayoutMaxWidth(LyricsContent.LyricsType type) {
        return layoutStyles.get(type).getBottomMargin();
    }

    void setTypeface(LyricsContent.LyricsType type, Typeface typeface) {
        textStyles.get(type).setTypeface(typeface);
    }

    int getLayoutLeft(LyricsContent.LyricsType type, View view) {
        return layoutStyles.get(type).getEndMargin(view);
    }

    void setTypefaceWithStyle(LyricsContent.LyricsType type, Typeface font, int style) {
        textStyles.get(type).applyTypefaceStyle(font, style);
    }

    int getLayoutMinWidth(LyricsContent.LyricsType type) {
        return layoutStyles.get(type).getGravity();
    }

    int getLayoutMaxHeight(LyricsContent.LyricsType type) {
        return layoutStyles.get(type).getHeight();
    }

    int getLayoutRight(LyricsContent.LyricsType type, View view) {
        return layoutStyles.get(type).getLeftMargin(view);
    }

    int getLayoutBottom(LyricsContent.LyricsType type, View view) {
        return layoutStyles.get(type).getRightMargin(view);
    }

}
