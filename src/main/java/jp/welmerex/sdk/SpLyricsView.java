/*
 * Builds a LyricsView from XML attributes and wraps it in a simpler API. The constructor reads
 * styled attributes, falls back to fixed defaults for most missing ones, and applies them through
 * the line-styling methods before it recycles the TypedArray. The sync mode, media player and
 * refresh offset are cached in fields and forwarded to the attached LyricsSdk's controller, and
 * setValvotia replays that cache into each newly attached controller. The getters prefer the
 * controller's values while an SDK is attached and the cache otherwise. Lyrics type and song come
 * from the loaded LyricsContent, and most other methods delegate unchanged to LyricsView.
 */
package jp.welmerex.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.TextView;

import com.valvotia.android.sdk.LyricsContent;
import com.valvotia.android.sdk.LyricsContent.SyncType;
import com.valvotia.android.sdk.LyricsView;
import com.valvotia.android.sdk.LyricsSdk;

import lyrics.AttributeIds;
import lyrics.LyricsFormat;
import lyrics.SongParcel;

public class SpLyricsView extends LyricsView {


    /**
     * These three fields keep the controller settings while no LyricsSdk is attached. Every setter
     * writes both here and to the controller, if one exists.
     */
    private SyncType fallbackMode = SyncType.WORD;
    private MediaPlayerControl fallbackPlayer = null;
    /**
     * Starts at 0, so an SDK attached before any setter runs receives offset 0 from setValvotia.
     */
    private int additionalRefreshPosition = 0;


    /**
     * Each attribute is read only when hasValue is true and otherwise takes a fixed default. The
     * order matters: auto-fit must follow the text size, because it uses the current size as its
     * upper bound.
     */
    public SpLyricsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Default of 14sp in pixels, truncated to int: 28px at density 2.0, 21px at density 1.5.
        int defaultTextSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());

        // AttributeIds supplies both the attribute array requested here and the indices into it
        // used below.
        TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.SMALL_ATTRS);
        // Gravity is set only when the attribute is present, so the default passed to getInt is
        // never used. When the attribute is absent, LyricsView's own gravity stays.
        if (a.hasValue(AttributeIds.GRAVITY)) {
            setGravity(a.getInt(AttributeIds.GRAVITY, Gravity.TOP | Gravity.START));
        }
        // The shadow is always applied, and missing parts default to zero offsets, zero radius and
        // black.
        float shadowDx = a.hasValue(AttributeIds.SHADOW_DX) ? a.getFloat(AttributeIds.SHADOW_DX, 0) : 0;
        float shadowDy = a.hasValue(AttributeIds.SHADOW_DY) ? a.getFloat(AttributeIds.SHADOW_DY, 0) : 0;
        float shadowRadius = a.hasValue(AttributeIds.SHADOW_RADIUS) ? a.getFloat(AttributeIds.SHADOW_RADIUS, 0) : 0;
        int shadowColor = a.hasValue(AttributeIds.SHADOW_COLOR) ? a.getColor(AttributeIds.SHADOW_COLOR, Color.BLACK) : Color.BLACK;
        applyShadow(shadowDx, shadowDy, shadowRadius, shadowColor);
        // getDimensionPixelSize already converts to whole pixels, so the size is applied as
        // COMPLEX_UNIT_PX and not converted a second time.
        int textSize = a.hasValue(AttributeIds.TEXT_SIZE) ? a.getDimensionPixelSize(AttributeIds.TEXT_SIZE, defaultTextSize) : defaultTextSize;
        applyTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Both fall back to -1 when absent. setTypefaceByIndex turns an unknown index into a null
        // typeface and passes the style through as is.
        int typefaceIndex = a.hasValue(AttributeIds.TYPEFACE) ? a.getInt(AttributeIds.TYPEFACE, -1) : -1;
        int fontStyleIndex = a.hasValue(AttributeIds.TEXT_STYLE) ? a.getInt(AttributeIds.TEXT_STYLE, -1) : -1;
        setTypefaceByIndex(typefaceIndex, fontStyleIndex);
        // Normal text defaults to 0xffe0e0e0 and highlighted text to Color.CYAN. Both are set in a
        // single styler update.
        int normalTextColor = a.hasValue(AttributeIds.TEXT_COLOR) ? a.getColor(AttributeIds.TEXT_COLOR, 0xffe0e0e0) : 0xffe0e0e0;
        int highLightTextColor = a.hasValue(AttributeIds.HIGHLIGHT_COLOR) ? a.getColor(AttributeIds.HIGHLIGHT_COLOR, Color.CYAN) : Color.CYAN;
        setHighlightColors(normalTextColor, highLightTextColor);
        // -1 when absent, which setLyricsModeByIndex maps to WSY, the same result as index 3.
        int lyricsMode = a.hasValue(AttributeIds.LYRICS_MODE) ? a.getInt(AttributeIds.LYRICS_MODE, -1) : -1;
        setLyricsModeByIndex(lyricsMode);
        // getLayoutDimension accepts either a dimension or the WRAP_CONTENT and MATCH_PARENT
        // constants. The default is WRAP_CONTENT.
        int lineHeight = a.hasValue(AttributeIds.LINE_HEIGHT) ? a.getLayoutDimension(AttributeIds.LINE_HEIGHT, ViewGroup.LayoutParams.WRAP_CONTENT) : ViewGroup.LayoutParams.WRAP_CONTENT;
        setLineHeight(lineHeight);
        // Each padding value is -1 when absent, and any unset side reaches setLinePadding as -1.
        int padding = a.hasValue(AttributeIds.PADDING) ? a.getDimensionPixelSize(AttributeIds.PADDING, -1) : -1;
        int paddingLeft = a.hasValue(AttributeIds.PADDING_LEFT) ? a.getDimensionPixelSize(AttributeIds.PADDING_LEFT, -1) : -1;
        int paddingTop = a.hasValue(AttributeIds.PADDING_TOP) ? a.getDimensionPixelSize(AttributeIds.PADDING_TOP, -1) : -1;
        int paddingRight = a.hasValue(AttributeIds.PADDING_RIGHT) ? a.getDimensionPixelSize(AttributeIds.PADDING_RIGHT, -1) : -1;
        int paddingBottom = a.hasValue(AttributeIds.PADDING_BOTTOM) ? a.getDimensionPixelSize(AttributeIds.PADDING_BOTTOM, -1) : -1;
        // A non-negative overall padding overrides the individual sides
        if (padding >= 0) {
            paddingLeft = padding;
            paddingTop = padding;
            paddingRight = padding;
            paddingBottom = padding;
        }
        setLinePadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // Auto-fit defaults to off. It reads getTextSize, so it must stay after applyTextSize.
        int autoFitIndex = AttributeIds.AUTO_FIT;
        setAutoFitEnabled(a.hasValue(autoFitIndex) ? a.getBoolean(autoFitIndex, false) : false);
        // Recycling releases the TypedArray, so every attribute read must come before this call.
        a.recycle();

        setSmoothScrollingEnabled(true);

        setVerticalScrollBarEnabled(false);
    }

    /**
     * Maps the typeface index 1, 2 or 3 to sans serif, serif or monospace. Any other value,
     * including the -1 for a missing attribute, yields a null typeface, and the style is passed on
     * unchanged.
     */
    private void setTypefaceByIndex(int index, int style) {
        Typeface typeface;
        switch (index) {
            case 1: {
                typeface = Typeface.SANS_SERIF;
                break;
            }
            case 2: {
                typeface = Typeface.SERIF;
                break;
            }
            case 3: {
                typeface = Typeface.MONOSPACE;
                break;
            }
            default:
                typeface = null;
        }
        applyTypeface(typeface, style);
    }

    /**
     * Maps index 1, 2 or 3 to TXT, LSY or WSY, and every other value, including -1, also to WSY.
     * The result goes through setLyricsMode, so it is cached and pushed to any attached
     * controller.
     */
    private void setLyricsModeByIndex(int mode) {
        LyricsFormat lyricsFormat;
        switch (mode) {
            case 1: {
                lyricsFormat = LyricsFormat.TXT;
                break;
            }
            case 2: {
                lyricsFormat = LyricsFormat.LSY;
                break;
            }
            case 3: {
                lyricsFormat = LyricsFormat.WSY;
                break;
            }
            default:
                lyricsFormat = LyricsFormat.WSY;
                break;
        }
        setLyricsMode(lyricsFormat);
    }


    /**
     * Without an attached SDK this does nothing and is not remembered, so calling it before
     * setValvotia has no effect.
     */
    public void startPlayback() {
        LyricsSdk sdk = getValvotia();
        if (sdk != null) {
            sdk.getLyricsController().start();
        }
    }

    /**
     * Like startPlayback, this does nothing without an attached SDK, and nothing is remembered for
     * later.
     */
    public void stopPlayback() {
        LyricsSdk sdk = getValvotia();
        if (sdk != null) {
            sdk.getLyricsController().stop();
        }
    }

    /**
     * With an SDK attached, the controller's value is returned. It can differ from the cached
     * field if the controller was changed directly.
     */
    public int getAdditionalRefreshPosition() {
        int respones;
        LyricsSdk sdk = getValvotia();
        if (sdk != null) {
            respones = sdk.getLyricsController().getOffset();
        } else {
            respones = additionalRefreshPosition;
        }
        return respones;
    }

    /**
     * Returns the configured sync mode, not the mode of the loaded lyrics. That is the
     * controller's original sync type while attached, otherwise the cached fallbackMode, both
     * converted with LyricsFormat.fromResult.
     */
    public LyricsFormat getLyricsMode() {
        LyricsFormat format;
        LyricsSdk sdk = getValvotia();
        if (sdk != null) {
            format = LyricsFormat.fromResult(sdk.getLyricsController().getOriginalSyncType());
        } else {
            format = LyricsFormat.fromResult(fallbackMode);
        }
        return format;
    }

    /**
     * Describes the loaded lyrics through the content's sync type, and returns null when getLyrics
     * has nothing. getLyricsMode, by contrast, returns the requested mode.
     */
    public LyricsFormat getLyricsType() {
        LyricsFormat type;
        LyricsContent content = getLyrics();
        if (content != null) {
            type = LyricsFormat.fromResult(content.getSyncType());
        } else {
            type = null;
        }
        return type;
    }

    /**
     * Prefers the controller's player while an SDK is attached. Otherwise it returns the cached
     * player, which may be null.
     */
    public MediaPlayerControl getMediaPlayer() {
        MediaPlayerControl player;
        LyricsSdk sdk = getValvotia();
        if (sdk != null) {
            player = sdk.getLyricsController().getPlayer();
        } else {
            player = fallbackPlayer;
        }
        return player;
    }

    /**
     * Wraps the loaded content's source in a new SongParcel on each call, and returns null when no
     * lyrics are loaded.
     */
    public SongParcel getSong() {
        SongParcel song;
        LyricsContent content = getLyrics();
        if (content != null) {
            song = new SongParcel(content.getSource());
        } else {
            song = null;
        }
        return song;
    }

    /**
     * Caches the value before forwarding it, so it survives a later setValvotia. The controller
     * receives it through setOffsetOnMainThread.
     */
    public void setAdditionalRefreshPosition(int value) {
        additionalRefreshPosition = value;
        LyricsSdk sdk = getValvotia();
        if (sdk != null) {
            sdk.getLyricsController().setOffsetOnMainThread(value);
        }
    }

    /**
     * When enabled, text sizes range from 12px up to the current line text size in 1px steps. With
     * 28px at density 2.0, that range is 12 to 28. The upper bound is read at call time, so call
     * this again after changing the text size. Disabling sets the auto-size type to
     * AUTO_SIZE_TEXT_TYPE_NONE.
     */
    public void setAutoFitEnabled(boolean enabled) {
        if (enabled) {
            int textSize = (int) getTextSize();
            setLineAutoSizeTextTypeUniformWithConfiguration(12, textSize, 1, TypedValue.COMPLEX_UNIT_PX);
        } else {
            setLineAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        }
    }

    /**
     * Delegates unchanged to LyricsView, like the other one-line overrides in this class.
     */
    @Override
    public void setLineAnimationColor(ColorStateList color) {
        super.setLineAnimationColor(color);
    }

    @Override
    public void setLineAnimationColorAll(ColorStateList color) {
        super.setLineAnimationColorAll(color);
    }

    @Override
    public void setLineTextColor(ColorStateList color) {
        super.setLineTextColor(color);
    }

    @Override
    public void setLineTextColorAll(ColorStateList textColor) {
        super.setLineTextColorAll(textColor);
    }

    /**
     * A null format falls back to WSY. The format's value is converted to a SyncType by name,
     * cached in fallbackMode, and pushed to the controller as its original sync type.
     */
    public void setLyricsMode(LyricsFormat lyricsMode) {
        fallbackMode = SyncType.fromName((lyricsMode != null ? lyricsMode : LyricsFormat.WSY).getValue());
        LyricsSdk sdk = getValvotia();
        if (sdk != null) {
            sdk.getLyricsController().setOriginalSyncType(fallbackMode);
        }
    }

    /**
     * The player is cached even when null, and it is pushed again on every setValvotia.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        fallbackPlayer = player;
        LyricsSdk sdk = getValvotia();
        if (sdk != null) {
            sdk.getLyricsController().setPlayerOnMainThread(fallbackPlayer);
        }
    }

    /**
     * Pushes the cached mode, player and refresh position into the newly attached controller, so
     * values set before attachment are not lost. It must follow the super call so getValvotia
     * returns the new instance.
     */
    @Override
    public void setValvotia(LyricsSdk valvotia) {
        super.setValvotia(valvotia);
        LyricsSdk sdk = getValvotia();
        // With no SDK, nothing is pushed and the cached values stay for a later attach.
        if (sdk != null) {
            sdk.getLyricsController().setOriginalSyncType(fallbackMode);
            sdk.getLyricsController().setPlayerOnMainThread(fallbackPlayer);
            sdk.getLyricsController().setOffsetOnMainThread(additionalRefreshPosition);
        }
    }


    @Override
    public void setLineAnimationColor(int color) {
        super.setLineAnimationColor(color);
    }

    @Override
    public void setLineAnimationColorAll(int color) {
        super.setLineAnimationColorAll(color);
    }

    @Override
    public void setLineTextColor(int color) {
        super.setLineTextColor(color);
    }

    @Override
    public void setLineTextColorAll(int color) {
        super.setLineTextColorAll(color);
    }

    /**
     * Sets the typeface and style together. The typeface may be null when setTypefaceByIndex got
     * an unmapped index.
     */
    public void applyTypeface(Typeface typeface, int style) {
        setLineTypefaceStyle(typeface, style);
    }

    /**
     * Returns the line text size from LyricsView, which setAutoFitEnabled uses as its maximum.
     */
    public float getTextSize() {
        return getLineTextSize();
    }

    @Override
    public void addFooterView(View v) {
        super.addFooterView(v);
    }

    @Override
    public void addHeaderView(View v) {
        super.addHeaderView(v);
    }

    /**
     * setGravity and setHighlightColors use this styler to batch several line settings before one
     * apply.
     */
    @Override
    public LineStyler getLineStyler() {
        return super.getLineStyler();
    }

    @Override
    public void setLineAutoSizeTextTypeUniformWithConfiguration(int minSize, int maxSize, int stepGranularity, int unit) {
        super.setLineAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, stepGranularity, unit);
    }

    @Override
    public void setLinePadding(int left, int top, int right, int bottom) {
        super.setLinePadding(left, top, right, bottom);
    }

    @Override
    public void setLineShadow(float dx, float dy, float radius, int color) {
        super.setLineShadow(dx, dy, radius, color);
    }

    /**
     * Sets the line's text gravity and its layout gravity to the same value in one styler update
     * that apply() commits.
     */
    public void setGravity(int newGravity) {
        getLineStyler().setLineGravity(newGravity).setLineLayoutGravity(newGravity).apply();
    }

    @Override
    public void setLineAutoSizeTextTypeWithDefaults(int autoSizeTextType) {
        super.setLineAutoSizeTextTypeWithDefaults(autoSizeTextType);
    }

    @Override
    public void setLineAutoSizeTextTypeWithDefaultsAll(int autoSizeTextType) {
        super.setLineAutoSizeTextTypeWithDefaultsAll(autoSizeTextType);
    }

    @Override
    public void setLineBackgroundColor(int color) {
        super.setLineBackgroundColor(color);
    }

    @Override
    public void setLineBackgroundColorAll(int color) {
        super.setLineBackgroundColorAll(color);
    }

    @Override
    public void setLineBreakStrategy(int lineBreakStrategy) {
        super.setLineBreakStrategy(lineBreakStrategy);
    }

    @Override
    public void setLineBreakStrategyAll(int lineBreakStrategy) {
        super.setLineBreakStrategyAll(lineBreakStrategy);
    }

    @Override
    public void setLineGravity(int lineGravity) {
        super.setLineGravity(lineGravity);
    }

    @Override
    public void setLineGravityAll(int lineGravity) {
        super.setLineGravityAll(lineGravity);
    }

    /**
     * Sets each line's layout height through setLineLayoutHeight. The constructor passes either a
     * pixel size or WRAP_CONTENT.
     */
    public void setLineHeight(int value) {
        setLineLayoutHeight(value);
    }

    @Override
    public void setLineIncludeFontPadding(boolean includeFontPadding) {
        super.setLineIncludeFontPadding(includeFontPadding);
    }

    @Override
    public void setLineIncludeFontPaddingAll(boolean includeFontPadding) {
        super.setLineIncludeFontPaddingAll(includeFontPadding);
    }

    @Override
    public void setLineLayoutGravity(int lineLayoutGravity) {
        super.setLineLayoutGravity(lineLayoutGravity);
    }

    @Override
    public void setLineLayoutGravityAll(int lineLayoutGravity) {
        super.setLineLayoutGravityAll(lineLayoutGravity);
    }

    @Override
    public void setLineLayoutHeight(int lineLayoutHeight) {
        super.setLineLayoutHeight(lineLayoutHeight);
    }

    @Override
    public void setLineLayoutHeightAll(int lineLayoutHeight) {
        super.setLineLayoutHeightAll(lineLayoutHeight);
    }

    @Override
    public void setLineLayoutWidth(int lineLayoutWidth) {
        super.setLineLayoutWidth(lineLayoutWidth);
    }

    @Override
    public void setLineLayoutWidthAll(int lineLayoutWidth) {
        super.setLineLayoutWidthAll(lineLayoutWidth);
    }

    @Override
    public void setLineLetterSpacing(float spacing) {
        super.setLineLetterSpacing(spacing);
    }

    @Override
    public void setLineLetterSpacingAll(float spacing) {
        super.setLineLetterSpacingAll(spacing);
    }

    @Override
    public void setLineTextScaleX(float textScaleX) {
        super.setLineTextScaleX(textScaleX);
    }

    @Override
    public void setLineTextScaleXAll(float textScaleX) {
        super.setLineTextScaleXAll(textScaleX);
    }

    @Override
    public void setLineTextSize(float textSize) {
        super.setLineTextSize(textSize);
    }

    @Override
    public void setLineTextSizeAll(float textSize) {
        super.setLineTextSizeAll(textSize);
    }

    @Override
    public void setLineTypeface(Typeface font) {
        super.setLineTypeface(font);
    }

    @Override
    public void setLineTypefaceAll(Typeface font) {
        super.setLineTypefaceAll(font);
    }

    /**
     * Passes the size straight to setLineTextSize with no unit. applyTextSize takes an explicit
     * unit instead.
     */
    public void setTextSize(float textSize) {
        setLineTextSize(textSize);
    }

    /**
     * Sets only the typeface, while applyTypeface also sets a style.
     */
    public void setTypeface(Typeface typeface) {
        setLineTypeface(typeface);
    }


    @Override
    public void setLineTextSizeUnit(int unit, float size) {
        super.setLineTextSizeUnit(unit, size);
    }

    @Override
    public void setLineTypefaceStyle(Typeface standardFont, int style) {
        super.setLineTypefaceStyle(standardFont, style);
    }

    /**
     * Only calls scrollToActiveLine(true) and keeps no state of its own.
     */
    public void enableLyricsUpdates() {
        scrollToActiveLine(true);
    }

    /**
     * The constructor calls this with the shadow attributes or their zero and black defaults.
     */
    public void applyShadow(float dx, float dy, float radius, int color) {
        setLineShadow(dx, dy, radius, color);
    }

    /**
     * Sets the normal text color and the animation (highlight) color in one styler update
     * committed by apply().
     */
    public void setHighlightColors(int normalColor, int highlightColor) {
        getLineStyler().setLineTextColor(normalColor).setLineAnimationColor(highlightColor).apply();
    }

    /**
     * unit is a TypedValue complex unit. The constructor passes COMPLEX_UNIT_PX.
     */
    public void applyTextSize(int unit, float size) {
        setLineTextSizeUnit(unit, size);
    }

}
