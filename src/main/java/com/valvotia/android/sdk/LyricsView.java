/*
 * Shows synced lyrics as a vertical stack of line views between app-supplied header and footer
 * views inside a ScrollView, and keeps the active line centered unless the user has scrolled by
 * hand. Lyrics and active-line indices arrive from the SDK's observables through two weakly held
 * listeners, which are registered only while the view is attached (and, for line indices,
 * visible). New lyrics tear down the line views, returning them to a pool, and rebuild them
 * through the adapter. Style changes go through LineStyler, which edits a copy of the adapter's
 * style pool and hands it back; a Handler message then has the adapter recycle every line view.
 * Taps on lines are translated into the line container's coordinates: a single tap after a manual
 * scroll snaps back to the active line, and a double tap seeks the player to that line.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;

import java.util.function.Function;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;

/**
 * A scrolling view that shows lyrics lines between header and footer views and keeps the
 * active line centered while the user has not scrolled by hand.
 */
public abstract class LyricsView extends ScrollView {

    /**
     * Collects style changes on a working copy of the view's style; {@link #apply()} hands the
     * copy back to the view, which then re-binds its line views.
     */
    public static final class LineStyler {
        /**
         * Display metrics read once when the styler is built; the text-size and auto-size setters
         * pass them to the pool so it can convert sizes given in other units.
         */
        private final DisplayMetrics metrics;
        /**
         * Held weakly so that a styler kept around by a caller does not keep the view and its
         * whole hierarchy alive; every use checks for null.
         */
        private final WeakReference viewRef;
        /**
         * Working copy of the view's style pool, taken when the styler is created; setters change
         * only this copy until apply() hands it back.
         */
        private final ScriptStyleSet styles;

        /**
         * Reached only through getLineStyler(), so the view's constructor has already assigned
         * lyricsAdapter by the time copyPool() is read here.
         */
        private LineStyler(LyricsView view) {
            viewRef = new WeakReference(view);
            styles = view.lyricsAdapter.copyPool();
            metrics = view.getResources().getDisplayMetrics();
        }

        /**
         * If the view has been collected, the collected changes are dropped without any error.
         * Calling apply() twice hands the same working copy back twice and schedules a new recycle
         * pass each time.
         */
        public void apply() {
            LyricsView view = (LyricsView)viewRef.get();
            if (view != null) view.commitStyle(this);
        }

        /**
         * Padding is set for the ORIGINAL lyrics type only; unlike most properties, it has no
         * variant that covers every type.
         */
        public LineStyler setLinePadding(int left, int top, int right, int bottom) {
            styles.setPadding(LyricsContent.LyricsType.ORIGINAL, left, top, right, bottom);
            return this;
        }

        /**
         * Shadow offsets, radius and color all go to the ORIGINAL type in one call.
         */
        public LineStyler setLineShadow(float dx, float dy, float radius, int color) {
            styles.setShadowLayer(LyricsContent.LyricsType.ORIGINAL, dx, dy, radius, color);
            return this;
        }

        /**
         * Item background settings are not split by lyrics type, so these calls take no type
         * argument.
         */
        public LineStyler setItemBackgroundColor(int color) {
            styles.setItemBackgroundColor(color);
            return this;
        }

        /**
         * Resolving a resource needs a Context, so when the view has been collected or has no
         * context the call returns with no change to the working copy.
         */
        public LineStyler setItemBackgroundResource(int resId) {
            View view = (View)viewRef.get();
            if (view != null) {
                Context context = view.getContext();
                if (context != null) styles.setItemBackgroundResource(resId, context);
            }

            return this;
        }

        public LineStyler setLineAnimationColor(int color) {
            styles.setAnimationColor(LyricsContent.LyricsType.ORIGINAL, color);
            return this;
        }

        /**
         * Each "All" variant loops over every LyricsType value, so one call sets ORIGINAL,
         * TRANSLATION and ROMANIZATION alike; the plain variant touches ORIGINAL only.
         */
        public LineStyler setLineAnimationColorAll(int color) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setAnimationColor(lyricsType, color);
            }

            return this;
        }

        public LineStyler setLineTextColor(int color) {
            styles.setTextColor(LyricsContent.LyricsType.ORIGINAL, color);
            return this;
        }

        public LineStyler setLineTextColorAll(int color) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setTextColor(lyricsType, color);
            }

            return this;
        }

        /**
         * The ColorStateList variant lets the line color differ by view state, where the int
         * variant above sets one color.
         */
        public LineStyler setLineTextColors(ColorStateList colors) {
            styles.setTextColorList(LyricsContent.LyricsType.ORIGINAL, colors);
            return this;
        }

        public LineStyler setLineTextColorsAll(ColorStateList colors) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setTextColorList(lyricsType, colors);
            }

            return this;
        }

        public LineStyler setLineAnimationColors(ColorStateList colors) {
            styles.setAnimationColorList(LyricsContent.LyricsType.ORIGINAL, colors);
            return this;
        }

        public LineStyler setLineAnimationColorsAll(ColorStateList colors) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setAnimationColorList(lyricsType, colors);
            }

            return this;
        }

        /**
         * Min, max and step are interpreted in the given unit; the metrics are passed along so the
         * pool can convert them.
         */
        public LineStyler setLineAutoSizeTextTypeUniformWithConfiguration(int minTextSize, int maxTextSize, int stepGranularity, int unit) {
            styles.setAutoSizeTextTypeUniformWithConfiguration(LyricsContent.LyricsType.ORIGINAL, minTextSize, maxTextSize, stepGranularity, unit, metrics);
            return this;
        }

        /**
         * Switches the ORIGINAL type's auto-size mode using the default limits rather than
         * explicit ones.
         */
        public LineStyler setLineAutoSizeTextTypeWithDefaults(int autoSizeTextType) {
            styles.setAutoSizeTextTypeWithDefaults(LyricsContent.LyricsType.ORIGINAL, autoSizeTextType, metrics);
            return this;
        }

        public LineStyler setLineAutoSizeTextTypeWithDefaultsAll(int autoSizeTextType) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setAutoSizeTextTypeWithDefaults(lyricsType, autoSizeTextType, metrics);
            }

            return this;
        }

        public LineStyler setLineBackground(Drawable background) {
            styles.setBackground(LyricsContent.LyricsType.ORIGINAL, background);
            return this;
        }

        public LineStyler setLineBackgroundAll(Drawable background) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setBackground(lyricsType, background);
            }

            return this;
        }

        public LineStyler setLineBackgroundColor(int color) {
            styles.setBackgroundColor(LyricsContent.LyricsType.ORIGINAL, color);
            return this;
        }

        public LineStyler setLineBackgroundColorAll(int color) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setBackgroundColor(lyricsType, color);
            }

            return this;
        }

        /**
         * As with the item background resource, nothing changes when the view or its context is
         * gone.
         */
        public LineStyler setLineBackgroundResource(int resId) {
            View view = (View)viewRef.get();
            if (view != null) {
                Context context = view.getContext();
                if (context != null) styles.setBackgroundResource(LyricsContent.LyricsType.ORIGINAL, resId, context);
            }

            return this;
        }

        /**
         * The context check is done once, before the loop, so either every type gets the resource
         * or none does.
         */
        public LineStyler setLineBackgroundResourceAll(int resId) {
            View view = (View)viewRef.get();
            if (view != null) {
                Context context = view.getContext();
                if (context != null) {
                    for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                        styles.setBackgroundResource(lyricsType, resId, context);
                    }
                }
            }

            return this;
        }

        public LineStyler setLineBreakStrategy(int lineBreakStrategy) {
            styles.setBreakStrategy(LyricsContent.LyricsType.ORIGINAL, lineBreakStrategy);
            return this;
        }

        public LineStyler setLineBreakStrategyAll(int lineBreakStrategy) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setBreakStrategy(lyricsType, lineBreakStrategy);
            }

            return this;
        }

        public LineStyler setLineElegantTextHeight(boolean elegantTextHeight) {
            styles.setElegantTextHeight(LyricsContent.LyricsType.ORIGINAL, elegantTextHeight);
            return this;
        }

        public LineStyler setLineElegantTextHeightAll(boolean elegantTextHeight) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setElegantTextHeight(lyricsType, elegantTextHeight);
            }

            return this;
        }

        public LineStyler setLineGravity(int gravity) {
            styles.setGravity(LyricsContent.LyricsType.ORIGINAL, gravity);
            return this;
        }

        public LineStyler setLineGravityAll(int gravity) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setGravity(lyricsType, gravity);
            }

            return this;
        }

        public LineStyler setLineIncludeFontPadding(boolean includeFontPadding) {
            styles.setIncludeFontPadding(LyricsContent.LyricsType.ORIGINAL, includeFontPadding);
            return this;
        }

        public LineStyler setLineIncludeFontPaddingAll(boolean includeFontPadding) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setIncludeFontPadding(lyricsType, includeFontPadding);
            }

            return this;
        }

        public LineStyler setLineLayoutGravity(int gravity) {
            styles.setLayoutGravity(LyricsContent.LyricsType.ORIGINAL, gravity);
            return this;
        }

        public LineStyler setLineLayoutGravityAll(int gravity) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setLayoutGravity(lyricsType, gravity);
            }

            return this;
        }

        public LineStyler setLineLayoutHeight(int height) {
            styles.setLayoutHeight(LyricsContent.LyricsType.ORIGINAL, height);
            return this;
        }

        public LineStyler setLineLayoutHeightAll(int height) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setLayoutHeight(lyricsType, height);
            }

            return this;
        }

        public LineStyler setLineLayoutWidth(int width) {
            styles.setLayoutWidth(LyricsContent.LyricsType.ORIGINAL, width);
            return this;
        }

        public LineStyler setLineLayoutWidthAll(int width) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setLayoutWidth(lyricsType, width);
            }

            return this;
        }

        public LineStyler setLineLetterSpacing(float letterSpacing) {
            styles.setLetterSpacing(LyricsContent.LyricsType.ORIGINAL, letterSpacing);
            return this;
        }

        public LineStyler setLineLetterSpacingAll(float letterSpacing) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setLetterSpacing(lyricsType, letterSpacing);
            }

            return this;
        }

        public LineStyler setLineTextScaleX(float scaleX) {
            styles.setTextScaleX(LyricsContent.LyricsType.ORIGINAL, scaleX);
            return this;
        }

        public LineStyler setLineTextScaleXAll(float scaleX) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setTextScaleX(lyricsType, scaleX);
            }

            return this;
        }

        /**
         * Uses the pool's default unit; setLineTextSizeUnit below takes the unit explicitly.
         */
        public LineStyler setLineTextSize(float textSize) {
            styles.setTextSize(LyricsContent.LyricsType.ORIGINAL, textSize, metrics);
            return this;
        }

        public LineStyler setLineTextSizeUnit(int unit, float size) {
            styles.setTextSizeWithUnit(LyricsContent.LyricsType.ORIGINAL, unit, size, metrics);
            return this;
        }

        public LineStyler setLineTextSizeAll(float textSize) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setTextSize(lyricsType, textSize, metrics);
            }

            return this;
        }

        public LineStyler setLineTypeface(Typeface typeface) {
            styles.setTypeface(LyricsContent.LyricsType.ORIGINAL, typeface);
            return this;
        }

        /**
         * Takes a style alongside the typeface, for the ORIGINAL type only; there is no "All" form
         * of this one.
         */
        public LineStyler setLineTypefaceStyle(Typeface typeface, int style) {
            styles.setTypefaceWithStyle(LyricsContent.LyricsType.ORIGINAL, typeface, style);
            return this;
        }

        public LineStyler setLineTypefaceAll(Typeface typeface) {
            for (LyricsContent.LyricsType lyricsType: LyricsContent.LyricsType.values()) {
                styles.setTypeface(lyricsType, typeface);
            }

            return this;
        }

        /**
         * Same effect as setItemBackgroundColor and setItemBackgroundResource but with a ready
         * Drawable, and no context is needed.
         */
        public LineStyler setItemBackground(Drawable background) {
            styles.setItemBackground(background);
            return this;
        }
    }

    /**
     * Pool of line views released by setLyrics and reused as convert views when the next lyrics
     * are bound; acquire() yields null once it is empty.
     */
    private final ObjectPool viewRecycler = new ObjectPool(80);
    /**
     * Owns the SDK reference, the current lyrics and the style pool; most getters and setters of
     * this view read through it.
     */
    private final LyricsAdapter lyricsAdapter;
    /**
     * The three containers sit in this order inside one vertical wrapper, so the line container
     * starts exactly one header height below the top of the scrolled content.
     */
    private final LinearLayout headerContainer;
    private final LinearLayout footerContainer;
    private final LinearLayout lineContainer;
    /**
     * Both listeners are created once in the constructor and reused, so adding and removing
     * observers always refers to the same objects.
     */
    private final LyricsSdk.Callback lyricsListener;
    private final LyricsSdk.Callback activeLineListener;

    /**
     * Together with visibleInTree this decides which SDK observables this view is registered with;
     * both change only through their setters so updateSubscriptions runs on each change.
     */
    private boolean attachedInTree;
    private boolean visibleInTree;

    /**
     * Index of the line to center, or -1 before any index has been received; scrollToActiveLine
     * clamps it, so -1 centers the first line.
     */
    private int activeLine = -1;
    /**
     * Set when the container detector reports a scroll; while true, scrollToActiveLine does
     * nothing. Cleared by a single tap, a double tap on timed lyrics, or new lyrics.
     */
    private boolean scrolledByUser = false;
    private final Runnable scrollToActiveLineTask = new Runnable() {
        @Override
        public void run() {
            scrollToActiveLine(false);
        }
    };
    /**
     * Handler() without a Looper binds to the constructing thread's looper, so the view has to be
     * built on a looper thread such as the UI thread.
     */
    private final ScrollHandler scrollHandler = new ScrollHandler(this);

    public LyricsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * ScrollView accepts only one direct child, so the header, line and footer containers are
     * wrapped in a single vertical LinearLayout that fills the width and wraps its height.
     */
    public LyricsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        headerContainer = new LinearLayout(context);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        layout.addView(
            headerContainer,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        lineContainer = new LinearLayout(context);
        lineContainer.setOrientation(LinearLayout.VERTICAL);
        layout.addView(
            lineContainer,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        footerContainer = new LinearLayout(context);
        footerContainer.setOrientation(LinearLayout.VERTICAL);
        layout.addView(
            footerContainer,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        addView(
            layout,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );

        // Style attribute indices per lyrics type, keyed by style property id.
        Map tMap = new EnumMap(LyricsContent.LyricsType.class);
        // The three per-type maps use the same set of keys; only the attribute each key points to
        // differs between ORIGINAL, TRANSLATION and ROMANIZATION.
        SparseIntArray oAttrMap = new SparseIntArray();
        oAttrMap.put(196608, AttributeIds.originalAttr30000);
        oAttrMap.put(196609, AttributeIds.originalAttr30001);
        oAttrMap.put(196619, AttributeIds.originalAttr3000B);
        oAttrMap.put(196610, AttributeIds.originalAttr30002);
        oAttrMap.put(196611, AttributeIds.originalAttr30003);
        oAttrMap.put(196612, AttributeIds.originalAttr30004);
        oAttrMap.put(196613, AttributeIds.originalAttr30005);
        oAttrMap.put(196614, AttributeIds.originalAttr30006);
        oAttrMap.put(196615, AttributeIds.originalAttr30007);
        oAttrMap.put(196616, AttributeIds.originalAttr30008);
        oAttrMap.put(65536, AttributeIds.originalAttr10000);
        oAttrMap.put(65537, AttributeIds.originalAttr10001);
        oAttrMap.put(65538, AttributeIds.originalAttr10002);
        oAttrMap.put(65539, AttributeIds.originalAttr10003);
        oAttrMap.put(65540, AttributeIds.originalAttr10004);
        oAttrMap.put(65541, AttributeIds.originalAttr10005);
        oAttrMap.put(65542, AttributeIds.originalAttr10006);
        oAttrMap.put(65545, AttributeIds.originalAttr10009);
        oAttrMap.put(131072, AttributeIds.originalAttr20000);
        oAttrMap.put(131073, AttributeIds.originalAttr20001);
        oAttrMap.put(131074, AttributeIds.originalAttr20002);
        oAttrMap.put(131075, AttributeIds.originalAttr20003);
        oAttrMap.put(131076, AttributeIds.originalAttr20004);
        oAttrMap.put(131077, AttributeIds.originalAttr20005);
        oAttrMap.put(131078, AttributeIds.originalAttr20006);
        oAttrMap.put(131079, AttributeIds.originalAttr20007);
        oAttrMap.put(131080, AttributeIds.originalAttr20008);
        oAttrMap.put(131081, AttributeIds.originalAttr20009);
        oAttrMap.put(131082, AttributeIds.originalAttr2000A);
        oAttrMap.put(131083, AttributeIds.originalAttr2000B);
        oAttrMap.put(131084, AttributeIds.originalAttr2000C);
        oAttrMap.put(131085, AttributeIds.originalAttr2000D);
        oAttrMap.put(131086, AttributeIds.originalAttr2000E);
        oAttrMap.put(131087, AttributeIds.originalAttr2000F);
        oAttrMap.put(131088, AttributeIds.originalAttr20010);
        oAttrMap.put(131089, AttributeIds.originalAttr20011);
        oAttrMap.put(131090, AttributeIds.originalAttr20012);
        oAttrMap.put(131091, AttributeIds.originalAttr20013);
        oAttrMap.put(131093, AttributeIds.originalAttr20015);
        oAttrMap.put(131094, AttributeIds.originalAttr20016);
        oAttrMap.put(131092, AttributeIds.originalAttr20014);
        oAttrMap.put(131095, AttributeIds.originalAttr20017);
        tMap.put(LyricsContent.LyricsType.ORIGINAL, oAttrMap);
        SparseIntArray pAttrMap = new SparseIntArray();
        pAttrMap.put(196608, AttributeIds.translationAttr30000);
        pAttrMap.put(196609, AttributeIds.translationAttr30001);
        pAttrMap.put(196619, AttributeIds.translationAttr3000B);
        pAttrMap.put(196610, AttributeIds.translationAttr30002);
        pAttrMap.put(196611, AttributeIds.translationAttr30003);
        pAttrMap.put(196612, AttributeIds.translationAttr30004);
        pAttrMap.put(196613, AttributeIds.translationAttr30005);
        pAttrMap.put(196614, AttributeIds.translationAttr30006);
        pAttrMap.put(196615, AttributeIds.translationAttr30007);
        pAttrMap.put(196616, AttributeIds.translationAttr30008);
        pAttrMap.put(65536, AttributeIds.translationAttr10000);
        pAttrMap.put(65537, AttributeIds.translationAttr10001);
        pAttrMap.put(65538, AttributeIds.translationAttr10002);
        pAttrMap.put(65539, AttributeIds.translationAttr10003);
        pAttrMap.put(65540, AttributeIds.translationAttr10004);
        pAttrMap.put(65541, AttributeIds.translationAttr10005);
        pAttrMap.put(65542, AttributeIds.translationAttr10006);
        pAttrMap.put(65545, AttributeIds.translationAttr10009);
        pAttrMap.put(131072, AttributeIds.translationAttr20000);
        pAttrMap.put(131073, AttributeIds.translationAttr20001);
        pAttrMap.put(131074, AttributeIds.translationAttr20002);
        pAttrMap.put(131075, AttributeIds.translationAttr20003);
        pAttrMap.put(131076, AttributeIds.translationAttr20004);
        pAttrMap.put(131077, AttributeIds.translationAttr20005);
        pAttrMap.put(131078, AttributeIds.translationAttr20006);
        pAttrMap.put(131079, AttributeIds.translationAttr20007);
        pAttrMap.put(131080, AttributeIds.translationAttr20008);
        pAttrMap.put(131081, AttributeIds.translationAttr20009);
        pAttrMap.put(131082, AttributeIds.translationAttr2000A);
        pAttrMap.put(131083, AttributeIds.translationAttr2000B);
        pAttrMap.put(131084, AttributeIds.translationAttr2000C);
        pAttrMap.put(131085, AttributeIds.translationAttr2000D);
        pAttrMap.put(131086, AttributeIds.translationAttr2000E);
        pAttrMap.put(131087, AttributeIds.translationAttr2000F);
        pAttrMap.put(131088, AttributeIds.translationAttr20010);
        pAttrMap.put(131089, AttributeIds.translationAttr20011);
        pAttrMap.put(131090, AttributeIds.translationAttr20012);
        pAttrMap.put(131091, AttributeIds.translationAttr20013);
        pAttrMap.put(131093, AttributeIds.translationAttr20015);
        pAttrMap.put(131094, AttributeIds.translationAttr20016);
        pAttrMap.put(131092, AttributeIds.translationAttr20014);
        pAttrMap.put(131095, AttributeIds.translationAttr20017);
        tMap.put(LyricsContent.LyricsType.TRANSLATION, pAttrMap);
        SparseIntArray rAttrMap = new SparseIntArray();
        rAttrMap.put(196608, AttributeIds.romanizationAttr30000);
        rAttrMap.put(196609, AttributeIds.romanizationAttr30001);
        rAttrMap.put(196619, AttributeIds.romanizationAttr3000B);
        rAttrMap.put(196610, AttributeIds.romanizationAttr30002);
        rAttrMap.put(196611, AttributeIds.romanizationAttr30003);
        rAttrMap.put(196612, AttributeIds.romanizationAttr30004);
        rAttrMap.put(196613, AttributeIds.romanizationAttr30005);
        rAttrMap.put(196614, AttributeIds.romanizationAttr30006);
        rAttrMap.put(196615, AttributeIds.romanizationAttr30007);
        rAttrMap.put(196616, AttributeIds.romanizationAttr30008);
        rAttrMap.put(65536, AttributeIds.romanizationAttr10000);
        rAttrMap.put(65537, AttributeIds.romanizationAttr10001);
        rAttrMap.put(65538, AttributeIds.romanizationAttr10002);
        rAttrMap.put(65539, AttributeIds.romanizationAttr10003);
        rAttrMap.put(65540, AttributeIds.romanizationAttr10004);
        rAttrMap.put(65541, AttributeIds.romanizationAttr10005);
        rAttrMap.put(65542, AttributeIds.romanizationAttr10006);
        rAttrMap.put(65545, AttributeIds.romanizationAttr10009);
        rAttrMap.put(131072, AttributeIds.romanizationAttr20000);
        rAttrMap.put(131073, AttributeIds.romanizationAttr20001);
        rAttrMap.put(131074, AttributeIds.romanizationAttr20002);
        rAttrMap.put(131075, AttributeIds.romanizationAttr20003);
        rAttrMap.put(131076, AttributeIds.romanizationAttr20004);
        rAttrMap.put(131077, AttributeIds.romanizationAttr20005);
        rAttrMap.put(131078, AttributeIds.romanizationAttr20006);
        rAttrMap.put(131079, AttributeIds.romanizationAttr20007);
        rAttrMap.put(131080, AttributeIds.romanizationAttr20008);
        rAttrMap.put(131081, AttributeIds.romanizationAttr20009);
        rAttrMap.put(131082, AttributeIds.romanizationAttr2000A);
        rAttrMap.put(131083, AttributeIds.romanizationAttr2000B);
        rAttrMap.put(131084, AttributeIds.romanizationAttr2000C);
        rAttrMap.put(131085, AttributeIds.romanizationAttr2000D);
        rAttrMap.put(131086, AttributeIds.romanizationAttr2000E);
        rAttrMap.put(131087, AttributeIds.romanizationAttr2000F);
        rAttrMap.put(131088, AttributeIds.romanizationAttr20010);
        rAttrMap.put(131089, AttributeIds.romanizationAttr20011);
        rAttrMap.put(131090, AttributeIds.romanizationAttr20012);
        rAttrMap.put(131091, AttributeIds.romanizationAttr20013);
        rAttrMap.put(131093, AttributeIds.romanizationAttr20015);
        rAttrMap.put(131094, AttributeIds.romanizationAttr20016);
        rAttrMap.put(131092, AttributeIds.romanizationAttr20014);
        rAttrMap.put(131095, AttributeIds.romanizationAttr20017);
        tMap.put(LyricsContent.LyricsType.ROMANIZATION, rAttrMap);
        // Attributes shared by all lyrics types, a smaller set of six keys, passed separately from
        // the per-type maps.
        SparseIntArray aAttrMap = new SparseIntArray();
        aAttrMap.put(65536, AttributeIds.commonAttr10000);
        aAttrMap.put(65537, AttributeIds.commonAttr10001);
        aAttrMap.put(65538, AttributeIds.commonAttr10002);
        aAttrMap.put(65539, AttributeIds.commonAttr10003);
        aAttrMap.put(65540, AttributeIds.commonAttr10004);
        aAttrMap.put(65545, AttributeIds.commonAttr10009);
        // Passing 0 for both default style arguments means values come only from the XML attribute
        // set and the theme.
        TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.lyricsViewAttrs, 0, 0);
        this.lyricsAdapter = new LyricsAdapter();
        // The pool reads every mapped index from the TypedArray here, before it is recycled on the
        // next line.
        this.lyricsAdapter.getViewPool().applyAttributes(context, a, tMap, aAttrMap);
        a.recycle();
        // The container-level detector watches the whole view for scrolls; the line-level one
        // below receives events only after they are moved into the line container's coordinates.
        final ChildTapDetector containerDetector = new ChildTapDetector(this);
        containerDetector.setScrollListener(new Function() {
            // Any scroll the detector reports counts as manual, which stops auto-centering until a
            // tap or new lyrics clears the flag.
            public Boolean handleTap(View view) {
                scrolledByUser = true;
                return false;
            }

            @Override
            public Object apply(Object o) {
                return handleTap((View)o);
            }
        });
        final ChildTapDetector lineDetector = new ChildTapDetector(this.lineContainer);
        lineDetector.setSingleTapListener(new Function() {

            @Override
            public Object apply(Object o) {
                return handleSingleTap((Pair)o);
            }

            // pair.first is the tapped line's index, used only for logging here. The tap is
            // consumed only when the user had scrolled: the flag is cleared and, if a player
            // exists and the lyrics are timed, the view smooth-scrolls back to the active line. If
            // there is no player the flag is still cleared, so the next active-line change
            // recenters.
            public Boolean handleSingleTap(Pair pair) {
                Logger.debug("onSingleTap: %d", Logger.packArgs(pair.first));
                if (scrolledByUser) {
                    scrolledByUser = false;
                    LyricsSdk sdk = lyricsAdapter.getSong();
                    MediaController.MediaPlayerControl control = sdk != null ? sdk.getLyricsController().getPlayer() : null;
                    LyricsContent lyrics = lyricsAdapter.getLyrics();
                    if (control != null && lyrics != null && lyrics.getSyncType().timed) {
                        scrollToActiveLine(true);
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });
        lineDetector.setDoubleTapListener(new Function() {

            @Override
            public Object apply(Object o) {
                return handleDoubleTap((Pair)o);
            }

            // Seeks to 20 past the start of the tapped line's time range, but only if the player
            // allows that direction. Example: range.start 5000, position 8000 gives a target of
            // 5020, which is behind the position, so canSeekBackward() must be true; with position
            // 3000 canSeekForward() is checked instead. A paused player is started after the seek.
            public Boolean handleDoubleTap(Pair pair) {
                Logger.debug("onDoubleTap: %d", Logger.packArgs(pair.first));
                LyricsSdk sdk = LyricsView.this.lyricsAdapter.getSong();
                MediaController.MediaPlayerControl control = null;
                if (sdk != null) {
                    control = sdk.getLyricsController().getPlayer();
                }

                LyricsContent lyrics = LyricsView.this.lyricsAdapter.getLyrics();
                if (control != null && lyrics != null && lyrics.getSyncType().timed) {
                    IntPair range = lyrics.getLineTimeRange((Integer)pair.first);
                    if (range != null) {
                        int seekPosition = range.start + 20;
                        int currentPosition = control.getCurrentPosition();
                        if (currentPosition >= seekPosition && control.canSeekBackward() || currentPosition < seekPosition && control.canSeekForward()) {
                            control.seekTo(seekPosition);
                            if (!control.isPlaying()) {
                                control.start();
                            }
                        }
                    }

                    // Cleared even when the range is null or the seek was not allowed, so the tap
                    // still hands scrolling back to auto-centering.
                    LyricsView.this.scrolledByUser = false;
                    return true;
                } else {
                    return false;
                }
            }
        });
        // One Matrix reused for every touch event rather than allocated per event.
        final Matrix matrix = new Matrix();
        setOnTouchListener(new OnTouchListener() {
            // A true result from the container detector ends handling here; otherwise the event is
            // offered to the line detector in the line container's coordinates.
            public boolean onTouch(View v, MotionEvent event) {
                if (containerDetector.onTouch(event)) {
                    return true;
                } else {
                    // Move the event into the line container's coordinates and back afterwards.
                    long scrollX = (long)getScrollX();
                    // Subtracting the header height maps view-relative y into the line container.
                    // Example: touch y 100, scrollY 600, header height 200 gives y 500 inside the
                    // line container.
                    long scrollY = (long)(getScrollY() - headerContainer.getHeight());
                    matrix.setTranslate((float)scrollX, (float)scrollY);
                    event.transform(matrix);
                    boolean result = lineDetector.onTouch(event);
                    // The inverse translation restores the event, because returning false from
                    // onTouch lets ScrollView's own onTouchEvent receive the same MotionEvent
                    // object.
                    matrix.setTranslate((float)(-scrollX), (float)(-scrollY));
                    event.transform(matrix);
                    return result;
                }
            }
        });
        this.lyricsListener = new LyricsListener(this);
        this.activeLineListener = new ActiveLineListener(this);
        // Only logs the scroll position; it takes no part in the manual-scroll tracking.
        getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                Logger.debug("onScrollChanged: " + getScrollY());
            }
        });
    }

    /**
     * Hands each current line view to the adapter's recycle; views stay in the container. Runs
     * from the scroll handler after a style commit; null children are skipped.
     */
    private void recycleChildViews() {
        int childCount = lineContainer.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = lineContainer.getChildAt(i);
            if (child != null) lyricsAdapter.recycle(child);
        }
    }

    /**
     * The working copy is copied into the live pool first, then any pending recycle message is
     * removed before a new one is sent. Several applies in the same turn of the message queue
     * therefore end in one recycle pass that sees the last committed style.
     */
    private void commitStyle(final LineStyler trx) {
        lyricsAdapter.getViewPool().copyFrom(trx.styles);
        scrollHandler.removeMessages(12345);
        Message msg = scrollHandler.obtainMessage(12345);
        scrollHandler.sendMessage(msg);
    }

    /**
     * Only a real change triggers updateSubscriptions, so repeated attach callbacks do not add or
     * remove observers again.
     */
    private void setAttachedInTree(boolean attachedInTree) {
        if (this.attachedInTree != attachedInTree) {
            this.attachedInTree = attachedInTree;
            updateSubscriptions();
        }

    }

    /**
     * Same change-only guard as setAttachedInTree, driven by isShown() from onVisibilityChanged.
     */
    private void setVisibleInTree(boolean visibleInTree) {
        if (this.visibleInTree != visibleInTree) {
            this.visibleInTree = visibleInTree;
            updateSubscriptions();
        }

    }

    /**
     * Lyrics events are followed while attached, so content stays current even when hidden.
     * Active-line events are followed only while attached and visible. With no SDK set, nothing is
     * subscribed; setValvotia calls this again once one is set.
     */
    private void updateSubscriptions() {
        Logger.info("update subscriptions: isAttachedInTree=%s, isVisibleInTree=%s", Logger.packArgs(attachedInTree, visibleInTree));
        // The SDK comes from the adapter, set by setValvotia, so this must not run before
        // lyricsAdapter is assigned in the constructor.
        LyricsSdk sdk = lyricsAdapter.getSong();
        if (sdk != null) {
            if (attachedInTree) sdk.getLyricsObservable().addObserver(lyricsListener); else sdk.getLyricsObservable().removeObserver(lyricsListener);
            if (attachedInTree && visibleInTree) sdk.getLyricsController().getLineIndexObservable().addObserver(activeLineListener); else sdk.getLyricsController().getLineIndexObservable().removeObserver(activeLineListener);
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setAttachedInTree(true);
    }

    /**
     * After unsubscribing, the recycled-view pool is emptied so detached line views are not held;
     * the loop ends on the first null from acquire().
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setAttachedInTree(false);

        // Drain the recycled views.
        while(viewRecycler.acquire() != null) {
            // acquire() both removes and returns a pooled view, so the loop body has nothing left
            // to do.
            ;
        }

    }

    /**
     * The window token is checked instead of assuming attachment, since the view may have been
     * removed from its window during the temporary detach.
     */
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        setAttachedInTree(getWindowToken() != null);
    }

    /**
     * Child tops and heights are valid only after layout, so the active line is re-centered,
     * without animation, after every layout pass unless the user has scrolled.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        scrollToActiveLine(false);
    }

    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        setAttachedInTree(false);
    }

    /**
     * The callback also fires for visibility changes of ancestors (changedView); isShown() checks
     * this view and every ancestor, so hiding a parent also drops the active-line subscription.
     */
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        setVisibleInTree(this.isShown());
    }

    /**
     * Does nothing while the user has scrolled or there are no line views. The active index is
     * clamped to the existing children, so -1 or an index past the end still picks a valid line.
     */
    protected void scrollToActiveLine(boolean smooth) {
        Logger.debug("scrollToActiveLine: activeLine=%d, smooth=%s, scrollByUser=%s, lyrics=%s", Logger.packArgs(activeLine, smooth, scrolledByUser, getLyrics()));
        if (!scrolledByUser) {
            int childCount = lineContainer.getChildCount();
            if (childCount != 0) {
                int activeLineIndex = LyricsUtils.clamp(activeLine, 0, childCount - 1);
                View childView = lineContainer.getChildAt(activeLineIndex);
                if (childView != null) {
                    // Center the active line within the padded viewport.
                    int scrollTop = Math.max(headerContainer.getHeight() + childView.getTop() + childView.getHeight() / 2 - (getHeight() - getPaddingTop() - getPaddingBottom()) / 2, 0);
                    Logger.debug("scroll to %d, children=%d, height=%d, headerHieght=%d, childTop=%d, childHeight=%d", Logger.packArgs(scrollTop, childCount, this.getHeight(), this.headerContainer.getHeight(), childView.getTop(), childView.getHeight()));
                    // Skipping when already at the target avoids starting a no-op scroll on every
                    // layout.
                    if (this.getScrollY() != scrollTop) {
                        if (smooth) {
                            this.smoothScrollTo(0, scrollTop);
                        } else {
                            this.scrollTo(0, scrollTop);
                        }

                    }
                }
            }
        }
    }

    /**
     * Like every public setter below, this builds a fresh styler and applies it at once; changes
     * made back to back still share one recycle pass because commitStyle drops the pending
     * message.
     */
    public void setLineAutoSizeTextTypeUniformWithConfiguration(int minTextSize, int maxTextSize, int stepGranularity, int unit) {
        this.getLineStyler().
            setLineAutoSizeTextTypeUniformWithConfiguration(minTextSize, maxTextSize, stepGranularity, unit).
            apply();
    }

    /**
     * ColorStateList overload for ORIGINAL only; the int overload further down sets a single
     * color.
     */
    public void setLineAnimationColor(ColorStateList colors) {
        this.getLineStyler().
            setLineAnimationColors(colors).
            apply();
    }

    public void setLineAnimationColorAll(ColorStateList colors) {
        this.getLineStyler().
            setLineAnimationColorsAll(colors).
            apply();
    }

    public void setLineTextColor(ColorStateList colors) {
        this.getLineStyler().
            setLineTextColors(colors).
            apply();
    }

    public void setLineTextColorAll(ColorStateList colors) {
        this.getLineStyler().
            setLineTextColorsAll(colors).
            apply();
    }

    /**
     * Package-private; reached from LyricsListener when the SDK publishes lyrics. A null argument
     * always resets the view, even if the lyrics were already null, while the same non-null lyrics
     * are ignored.
     */
    void setLyrics(LyricsContent lyrics) {
        if (getLyrics() != lyrics || lyrics == null) {
            scrolledByUser = false;
            // A zero-distance smooth scroll replaces any fling or animation still running, so it
            // cannot move the view again after the position is set to 0.
            smoothScrollBy(0, 0);
            setScrollY(0);
            int childCount = lineContainer.getChildCount();

            // Views are released to the pool while still children of the container and only then
            // removed all at once.
            for(int i = 0; i < childCount; ++i) {
                viewRecycler.release(lineContainer.getChildAt(i));
            }

            lineContainer.removeAllViews();
            lyricsAdapter.setLyrics(lyrics);
            childCount = lyricsAdapter.getCount();

            // The adapter is updated before this loop so getCount() and getView() see the new
            // lyrics; acquire() may return null, in which case the adapter receives no convert
            // view.
            for(int i = 0; i < childCount; ++i) {
                View view = lyricsAdapter.getView(i, (View)viewRecycler.acquire(), lineContainer);
                lineContainer.addView(view, i);
            }

        }
    }

    /**
     * The old SDK's observers are removed here because updateSubscriptions only ever touches the
     * SDK currently held by the adapter. The new SDK is then subscribed according to the current
     * attached and visible state; passing the same SDK again does nothing.
     */
    public void setValvotia(LyricsSdk sdk) {
            LyricsSdk obj = lyricsAdapter.getSong();
            if (obj != sdk) {
                if (obj != null) {
                    obj.getLyricsObservable().removeObserver(lyricsListener);
                    obj.getLyricsController().getLineIndexObservable().removeObserver(activeLineListener);
                }

                this.lyricsAdapter.setSong(sdk);
                updateSubscriptions();
            }
    }

    /**
     * int overload: a single color for the ORIGINAL type, where the ColorStateList overload above
     * allows per-state colors.
     */
    public void setLineAnimationColor(int color) {
        this.getLineStyler().
            setLineAnimationColor(color).
            apply();
    }

    public void setLineAnimationColorAll(int color) {
        this.getLineStyler().
            setLineAnimationColorAll(color).
            apply();
    }

    public void setLineTextColor(int color) {
        this.getLineStyler().
            setLineTextColor(color).
            apply();
    }

    public void setLineTextColorAll(int color) {
        this.getLineStyler().
            setLineTextColorAll(color).
            apply();
    }

    /**
     * Last index received from the SDK, or -1 before the first; it can exceed the number of lines,
     * since clamping happens only when scrolling.
     */
    public int getActiveLine() {
        return this.activeLine;
    }

    /**
     * Counts only views added through addFooterView, as the footer container holds nothing else.
     */
    public int getFooterViewsCount() {
        return this.footerContainer.getChildCount();
    }

    public int getHeaderViewsCount() {
        return this.headerContainer.getChildCount();
    }

    public Drawable getItemBackground() {
        return this.lyricsAdapter.getViewPool().getItemBackground();
    }

    public int getItemPaddingBottom() {
        return this.lyricsAdapter.getViewPool().getItemPaddingBottom();
    }

    public int getItemPaddingEnd() {
        // Start, end, left and right getters pass this view to the pool, while top and bottom ones
        // do not.
        return this.lyricsAdapter.getViewPool().getItemPaddingEnd(this);
    }

    public int getItemPaddingLeft() {
        return this.lyricsAdapter.getViewPool().getItemPaddingLeft(this);
    }

    public int getItemPaddingRight() {
        return this.lyricsAdapter.getViewPool().getItemPaddingRight(this);
    }

    public int getItemPaddingStart() {
        return this.lyricsAdapter.getViewPool().getItemPaddingStart(this);
    }

    public int getItemPaddingTop() {
        return this.lyricsAdapter.getViewPool().getItemPaddingTop();
    }

    public ColorStateList getLineAnimationColors() {
        // Every line getter from here on reads the ORIGINAL type only; translation and
        // romanization styles have no getters on this view.
        return this.lyricsAdapter.getViewPool().getAnimationColors(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLineAutoSizeMaxTextSize() {
        return this.lyricsAdapter.getViewPool().getAutoSizeMaxTextSize(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLineAutoSizeMinTextSize() {
        return this.lyricsAdapter.getViewPool().getAutoSizeMinTextSize(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLineAutoSizeStepGranularity() {
        return this.lyricsAdapter.getViewPool().getAutoSizeStepGranularity(LyricsContent.LyricsType.ORIGINAL);
    }

    public int[] getLineAutoSizeTextAvailableSizes() {
        return this.lyricsAdapter.getViewPool().getAutoSizeTextAvailableSizes(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLineAutoSizeTextType() {
        return this.lyricsAdapter.getViewPool().getAutoSizeTextType(LyricsContent.LyricsType.ORIGINAL);
    }

    public Drawable getLineBackground(){
        return this.lyricsAdapter.getViewPool().getBoxBackground(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLineBreakStrategy() {
        return this.lyricsAdapter.getViewPool().getBreakStrategy(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLineGravity() {
        return this.lyricsAdapter.getViewPool().getGravity(LyricsContent.LyricsType.ORIGINAL);
    }

    public boolean getLineIncludeFontPadding() {
        return this.lyricsAdapter.getViewPool().getIncludeFontPadding(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLineLayoutBottomMargin() {
        return this.lyricsAdapter.getViewPool().getLayoutBottomMargin(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLineLayoutEndMargin() {
        // As with padding, the side margins that take this view are start, end, left and right;
        // top and bottom need no view.
        return this.lyricsAdapter.getViewPool().getLayoutEndMargin(LyricsContent.LyricsType.ORIGINAL, this);
    }

    public int getLineLayoutGravity() {
        return this.lyricsAdapter.getViewPool().getLayoutGravity(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLineLayoutHeight() {
        return this.lyricsAdapter.getViewPool().getLayoutHeight(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLineLayoutLeftMargin() {
        return this.lyricsAdapter.getViewPool().getLayoutLeftMargin(LyricsContent.LyricsType.ORIGINAL, this);
    }

    public int getLineLayoutRightMargin() {
        return this.lyricsAdapter.getViewPool().getLayoutRightMargin(LyricsContent.LyricsType.ORIGINAL, this);
    }

    public int getLineLayoutStartMargin() {
        return this.lyricsAdapter.getViewPool().getLayoutStartMargin(LyricsContent.LyricsType.ORIGINAL, this);
    }

    public int getLineLayoutTopMargin() {
        return this.lyricsAdapter.getViewPool().getLayoutTopMargin(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLineLayoutWidth() {
        return this.lyricsAdapter.getViewPool().getLayoutWidth(LyricsContent.LyricsType.ORIGINAL);
    }

    public float getLineLetterSpacing() {
        return this.lyricsAdapter.getViewPool().getLetterSpacing(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLinePaddingBottom() {
        return this.lyricsAdapter.getViewPool().getPaddingBottom(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLinePaddingEnd() {
        return this.lyricsAdapter.getViewPool().getPaddingEnd(LyricsContent.LyricsType.ORIGINAL, this);
    }

    public int getLinePaddingLeft() {
        return this.lyricsAdapter.getViewPool().getPaddingLeft(LyricsContent.LyricsType.ORIGINAL, this);
    }

    public int getLinePaddingRight() {
        return this.lyricsAdapter.getViewPool().getPaddingRight(LyricsContent.LyricsType.ORIGINAL, this);
    }

    public int getLinePaddingStart() {
        return this.lyricsAdapter.getViewPool().getPaddingStart(LyricsContent.LyricsType.ORIGINAL, this);
    }

    public int getLinePaddingTop() {
        return this.lyricsAdapter.getViewPool().getPaddingTop(LyricsContent.LyricsType.ORIGINAL);
    }

    public int getLineShadowColor() {
        return this.lyricsAdapter.getViewPool().getShadowColor(LyricsContent.LyricsType.ORIGINAL);
    }

    public float getLineShadowDx() {
        return this.lyricsAdapter.getViewPool().getShadowDx(LyricsContent.LyricsType.ORIGINAL);
    }

    public float getLineShadowDy() {
        return this.lyricsAdapter.getViewPool().getShadowDy(LyricsContent.LyricsType.ORIGINAL);
    }

    public float getLineShadowRadius() {
        return this.lyricsAdapter.getViewPool().getShadowRadius(LyricsContent.LyricsType.ORIGINAL);
    }

    public float getLineSpacingExtra() {
        return this.lyricsAdapter.getViewPool().getLineSpacingExtra(LyricsContent.LyricsType.ORIGINAL);
    }

    public float getLineSpacingMultiplier() {
        return this.lyricsAdapter.getViewPool().getLineSpacingMultiplier(LyricsContent.LyricsType.ORIGINAL);
    }

    public ColorStateList getLineTextColors() {
        return this.lyricsAdapter.getViewPool().getTextColor(LyricsContent.LyricsType.ORIGINAL);
    }

    public float getLineTextScaleX() {
        return this.lyricsAdapter.getViewPool().getTextScaleX(LyricsContent.LyricsType.ORIGINAL);
    }

    public float getLineTextSize() {
        return this.lyricsAdapter.getViewPool().getFontSize(LyricsContent.LyricsType.ORIGINAL);
    }

    public Typeface getLineTypeface() {
        return this.lyricsAdapter.getViewPool().getTypeface(LyricsContent.LyricsType.ORIGINAL);
    }

    /**
     * Read through the adapter, so this is whatever the last setLyrics passed in, including null.
     */
    public LyricsContent getLyrics() {
        return this.lyricsAdapter.getLyrics();
    }

    public LyricsSdk getValvotia() {
        return lyricsAdapter.getSong();
    }

    /**
     * Footer views get full width and their own height, matching the line container's layout
     * parameters.
     */
    public void addFooterView(View v) {
        this.footerContainer.addView(
            v,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );
    }

    /**
     * Header height is read by both the scroll math and the touch translation, so adding a header
     * shifts where lines are centered and where taps land.
     */
    public void addHeaderView(View v) {
        this.headerContainer.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A new styler each call, each with its own copy of the pool taken now; changes take effect
     * only when apply() is called on it.
     */
    public LineStyler getLineStyler() {
        return new LineStyler(this);
    }

    /**
     * No "All" form exists for padding, so only ORIGINAL lines get it.
     */
    public void setLinePadding(int l, int t, int r, int b) {
        this.getLineStyler()
            .setLinePadding(l, t, r, b)
            .apply();
    }

    public void setLineShadow(float dx, float dy, float radius, int color) {
        this.getLineStyler()
            .setLineShadow(dx, dy, radius, color)
            .apply();
    }

    public void setItemBackgroundColor(int color) {
        this.getLineStyler()
            .setItemBackgroundColor(color)
            .apply();
    }

    public void setItemBackgroundDrawable(Drawable background) {
        this.getLineStyler()
            .setItemBackground(background)
            .apply();
    }

    /**
     * Has no effect if the view has no Context when the styler resolves the resource.
     */
    public void setItemBackgroundResource(int resId) {
        this.getLineStyler()
            .setItemBackgroundResource(resId)
            .apply();
    }

    public void setLineAutoSizeTextTypeWithDefaults(int autoSizeTextType) {
        this.getLineStyler().setLineAutoSizeTextTypeWithDefaults(autoSizeTextType).apply();
    }

    public void setLineAutoSizeTextTypeWithDefaultsAll(int autoSizeTextType) {
        this.getLineStyler().setLineAutoSizeTextTypeWithDefaultsAll(autoSizeTextType).apply();
    }

    public void setLineBackground(Drawable background) {
        this.getLineStyler().setLineBackground(background).apply();
    }

    public void setLineBackgroundAll(Drawable background) {
        this.getLineStyler().setLineBackgroundAll(background).apply();
    }

    public void setLineBackgroundColor(int color) {
        this.getLineStyler().setLineBackgroundColor(color).apply();
    }

    public void setLineBackgroundColorAll(int color) {
        this.getLineStyler().setLineBackgroundColorAll(color).apply();
    }

    /**
     * The resource is resolved through this view's Context at call time.
     */
    public void setLineBackgroundResource(int resId) {
        this.getLineStyler().setLineBackgroundResource(resId).apply();
    }

    public void setLineBackgroundResourceAll(int resId) {
        this.getLineStyler().setLineBackgroundResourceAll(resId).apply();
    }

    public void setLineBreakStrategy(int lineBreakStrategy) {
        this.getLineStyler().setLineBreakStrategy(lineBreakStrategy).apply();
    }

    public void setLineBreakStrategyAll(int lineBreakStrategy) {
        this.getLineStyler().setLineBreakStrategyAll(lineBreakStrategy).apply();
    }

    public void setLineElegantTextHeight(boolean elegantTextHeight) {
        this.getLineStyler().setLineElegantTextHeight(elegantTextHeight).apply();
    }

    public void setLineElegantTextHeightAll(boolean elegantTextHeight) {
        this.getLineStyler().setLineElegantTextHeightAll(elegantTextHeight).apply();
    }

    public void setLineGravity(int gravity) {
        this.getLineStyler().setLineGravity(gravity).apply();
    }

    public void setLineGravityAll(int gravity) {
        this.getLineStyler().setLineGravityAll(gravity).apply();
    }

    public void setLineIncludeFontPadding(boolean includeFontPadding) {
        this.getLineStyler().setLineIncludeFontPadding(includeFontPadding).apply();
    }

    public void setLineIncludeFontPaddingAll(boolean includeFontPadding) {
        this.getLineStyler().setLineIncludeFontPaddingAll(includeFontPadding).apply();
    }

    public void setLineLayoutGravity(int gravity) {
        this.getLineStyler().setLineLayoutGravity(gravity).apply();
    }

    public void setLineLayoutGravityAll(int gravity) {
        this.getLineStyler().setLineLayoutGravityAll(gravity).apply();
    }

    public void setLineLayoutHeight(int height) {
        this.getLineStyler().setLineLayoutHeight(height).apply();
    }

    public void setLineLayoutHeightAll(int height) {
        this.getLineStyler().setLineLayoutHeightAll(height).apply();
    }

    public void setLineLayoutWidth(int width) {
        this.getLineStyler().setLineLayoutWidth(width).apply();
    }

    public void setLineLayoutWidthAll(int width) {
        this.getLineStyler().setLineLayoutWidthAll(width).apply();
    }

    public void setLineLetterSpacing(float letterSpacing) {
        this.getLineStyler().setLineLetterSpacing(letterSpacing).apply();
    }

    public void setLineLetterSpacingAll(float letterSpacing) {
        this.getLineStyler().setLineLetterSpacingAll(letterSpacing).apply();
    }

    public void setLineTextScaleX(float scaleX) {
        this.getLineStyler().setLineTextScaleX(scaleX).apply();
    }

    public void setLineTextScaleXAll(float scaleX) {
        this.getLineStyler().setLineTextScaleXAll(scaleX).apply();
    }

    /**
     * Size is taken in the pool's default unit; use setLineTextSizeUnit for an explicit unit.
     */
    public void setLineTextSize(float textSize) {
        this.getLineStyler().setLineTextSize(textSize).apply();
    }

    public void setLineTextSizeAll(float textSize) {
        this.getLineStyler().setLineTextSizeAll(textSize).apply();
    }

    public void setLineTypeface(Typeface typeface) {
        this.getLineStyler().setLineTypeface(typeface).apply();
    }

    public void setLineTypefaceAll(Typeface typeface) {
        this.getLineStyler().setLineTypefaceAll(typeface).apply();
    }

    public void setLineTextSizeUnit(int unit, float size) {
        this.getLineStyler().setLineTextSizeUnit(unit, size).apply();
    }

    public void setLineTypefaceStyle(Typeface typeface, int style) {
        this.getLineStyler().setLineTypefaceStyle(typeface, style).apply();
    }

    /**
     * Static and holding the view weakly, so a queued message does not keep a detached view alive;
     * a collected view makes the message a no-op.
     */
    private static final class ScrollHandler extends Handler {
        final WeakReference viewRef;

        ScrollHandler(LyricsView view) {
            viewRef = new WeakReference(view);
        }

        @Override
        public void handleMessage(Message msg) {
            // 12345 is the only message code sent, by commitStyle; any other code is ignored.
            if (msg.what == 12345) {
                LyricsView view = (LyricsView)viewRef.get();
                if (view != null) view.recycleChildViews();
            }
        }
    }

    private static class ActiveLineListener implements LyricsSdk.Callback{
            final WeakReference refView;
            ActiveLineListener(LyricsView view) {
                refView = new WeakReference(view);
            }

            /**
             * A null line is treated as -1. When the previous index is known and differs, the new
             * index is stored and the view smooth-scrolls at once. Otherwise, the first index
             * after -1 or a repeat of the same one, storing and a jump without animation are
             * posted to the view's queue. Example: -1 to 3 is posted and jumps; 3 to 4 scrolls
             * smoothly; 4 to 4 re-centers by a posted jump.
             */
            public void onActiveLineChanged(Integer line) {
                LyricsView view = (LyricsView)refView.get();
                if (view != null) {
                    int nl = -1;
                    if(line!=null){
                        nl=line;
                    }
                    Logger.debug("active line changed from %d to %d", Logger.packArgs(view.activeLine, nl));
                    if (view.activeLine != nl && view.activeLine != -1) {
                        view.activeLine = nl;
                        view.scrollToActiveLine(true);
                    } else {
                        final int targetLine = nl;
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                // The posted task uses the view captured when the event arrived,
                                // not a fresh lookup, so it holds that view strongly until the
                                // task runs.
                                view.activeLine = targetLine;
                                view.scrollToActiveLine(false);
                            }
                        });
                    }

                }
            }

            @Override
            public void onChanged(Object o) {
                // The observable delivers a plain Object; it is cast to Integer, and null passes
                // through as -1.
                onActiveLineChanged((Integer) o);
            }
        }
    private static class LyricsListener implements LyricsSdk.Callback {
        final WeakReference viewRef;

        LyricsListener(LyricsView view) {
            this.viewRef = new WeakReference(view);
        }

        /**
         * Any value, including null, goes to setLyrics, which rebuilds or clears the line views;
         * events after the view is collected are dropped.
         */
        public void onLyricsChanged(LyricsContent lyrics) {
            LyricsView view = (LyricsView)this.viewRef.get();
            if (view != null) {
                view.setLyrics(lyrics);
            }

        }

        @Override
        public void onChanged(Object o) {
            // Cast from the observable's Object payload; a non-LyricsContent value would fail here
            // with ClassCastException.
            onLyricsChanged((LyricsContent) o);
        }
    }
}
