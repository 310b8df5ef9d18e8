/*
 * A text view shows one lyrics line and paints a sweeping highlight over its words as playback
 * time moves. Setting the lyrics, script or index resolves the current TimedLine and its time
 * window through updateEnabled and updateTimeRange, then requests a layout. onMeasure then calls
 * layoutLines, which splits the text into one LyricLine per layout line. Frame callbacks reach
 * onTimeChanged, which updates each LyricLine's highlight width and invalidates, and onDraw paints
 * each line in one or two colors using that width. Subscriptions to the playback observables
 * follow whether the view is attached and shown.
 */
package com.valvotia.android.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valvotia.android.sdk.LyricsContent.LyricsTrack;
import com.valvotia.android.sdk.LyricsContent.LyricsType;
import com.valvotia.android.sdk.LyricsSdk.Callback;

import app.lyrics.TimedLine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class LyricsTextView extends LyricsBaseView {
    /**
     * Held in a field so the observer stays reachable for as long as the view is, while the
     * observer points back at the view only weakly.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    private final Callback lyricsObserver = new LyricsObserver(this);
    @SuppressWarnings("unused")
    private final Callback timeObserver = new TimeObserver(this);
    /**
     * Together with visibleInTree, decides which observables updateSubscriptions joins; both are
     * changed only through their setters so that a real change resubscribes.
     */
    private boolean attachedInTree;
    private boolean visibleInTree;
    /**
     * Source of lyrics and frame events; null means no subscriptions and no playback position when
     * laying out.
     */
    private LyricsSdk playback;
    /**
     * Position of the shown line in the track's lines; -1 means no line.
     */
    private int index = -1;
    private LyricsType script = LyricsType.ORIGINAL;
    /**
     * Current line's text, kept in step with lyrics, script and index by updateTimeRange.
     */
    private TimedLine text = TimedLine.EMPTY;
    /**
     * Window in milliseconds during which this line counts as active; start is inclusive and end
     * exclusive, as onTimeChanged reads it.
     */
    private IntPair timeRange = IntPair.ZERO;
    private LyricsContent lyrics;
    /**
     * Whether the previous time update fell inside timeRange, so the update that leaves the range
     * still runs once to reset the highlight.
     */
    private boolean inRange;
    /**
     * When true, the active window runs up to the next line's first timed span instead of stopping
     * at this line's own end.
     */
    private boolean moderateTransition = true;
    /**
     * Vertical pixel offset of the text block, set by onMeasure from vertical gravity and applied
     * in onDraw.
     */
    private int textOffsetY;
    /**
     * Smoothed delay in milliseconds between a time update and the frame that draws it, clamped to
     * 0..50 in onDraw and added to untimestamped positions.
     */
    private int timeOffset = 0;
    /**
     * Set when onTimeChanged invalidates, so onDraw measures the delay from animationStart only
     * for frames caused by a highlight change.
     */
    private boolean animating = false;
    private long animationStart = 0;

    /**
     * Colors resolved for the current drawable state by updateColors; textColor paints the
     * unplayed part and animationColor the played part.
     */
    private int textColor;
    private int animationColor;
    /**
     * Rebuilt on each measure pass by layoutLines; onTimeChanged and onDraw walk it in order.
     */
    private final ArrayList<LyricLine> lines = new ArrayList<>();
    private int contentWidth;
    private int contentHeight;
    /**
     * Holds the styled values; its setters return true only when a value changes, which gates each
     * relayout or recolor below.
     */
    private TextAppearance attributes = new TextAppearance();
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private float skewX = 0;
    /**
     * Reused scratch paint for auto-size trials, so the search never changes the text size of the
     * drawing paint.
     */
    private TextPaint autoSizePaint = null;

    public LyricsTextView(Context context) {
        this(context, null);
    }

    public LyricsTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LyricsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Maps the attribute keys that TextAppearance reads to their positions in this view's
        // styleable array.
        SparseIntArray indices = new SparseIntArray();
        indices.put(131072, AttributeIds.gravity);
        indices.put(131073, AttributeIds.typeface);
        indices.put(131074, AttributeIds.textStyle);
        indices.put(131075, AttributeIds.textSize);
        indices.put(131076, AttributeIds.textColor);
        indices.put(131077, AttributeIds.textScaleX);
        indices.put(131078, AttributeIds.shadowColor);
        indices.put(131079, AttributeIds.shadowDx);
        indices.put(131080, AttributeIds.shadowDy);
        indices.put(131081, AttributeIds.shadowRadius);
        indices.put(131082, AttributeIds.includeFontPadding);
        indices.put(131083, AttributeIds.lineSpacingExtra);
        indices.put(131084, AttributeIds.lineSpacingMultiplier);
        indices.put(131085, AttributeIds.fontFamily);
        indices.put(131086, AttributeIds.elegantTextHeight);
        indices.put(131087, AttributeIds.letterSpacing);
        indices.put(131088, AttributeIds.attr20010);
        indices.put(131089, AttributeIds.breakStrategy);
        indices.put(131090, AttributeIds.autoSizeTextType);
        indices.put(131091, AttributeIds.autoSizeStepGranularity);
        indices.put(131093, AttributeIds.autoSizeMinTextSize);
        indices.put(131094, AttributeIds.autoSizeMaxTextSize);

        indices.put(131092, AttributeIds.autoSizePresetSizes);
        indices.put(131095, AttributeIds.animationColor);

        // The density is set on the paint before attributes are applied, so dimension values are
        // turned into pixels against the screen.
        final float fontScale = getResources().getDisplayMetrics().density;
        paint.density = fontScale;

        // The typed array must stay open until the text attribute is read, and is recycled only
        // after that.
        TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.styleable, defStyleAttr, 0);
        TextAppearance input = new TextAppearance();
        input.loadFromAttributes(context, a, indices);
        input.applyTo(this);

        final CharSequence text =
            a.hasValue(AttributeIds.text) ? a.getText(AttributeIds.text) : null;

        // Only a text given in XML replaces the default empty state; without it, lyrics stay null
        // and index stays -1.
        if (text != null) {
            setText(text);
        }
        a.recycle();
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return LyricsTextView.class.getName();
    }

    /**
     * Turns the view's text alignment into a layout alignment; the view-start and view-end cases
     * swap under right-to-left layout direction, and any other value falls back to normal
     * alignment.
     */
    private Layout.Alignment getLayoutAlignment() {
        switch (getTextAlignment()) {
            case TEXT_ALIGNMENT_GRAVITY:
                return getLayoutAlignmentFromGravity();
            case TEXT_ALIGNMENT_TEXT_START:
                return Layout.Alignment.ALIGN_NORMAL;
            case TEXT_ALIGNMENT_TEXT_END:
                return Layout.Alignment.ALIGN_OPPOSITE;
            case TEXT_ALIGNMENT_CENTER:
                return Layout.Alignment.ALIGN_CENTER;
            case TEXT_ALIGNMENT_VIEW_START:
                return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
            case TEXT_ALIGNMENT_VIEW_END:
                return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
        }

        return Layout.Alignment.ALIGN_NORMAL;
    }

    @SuppressLint("RtlHardcoded")
    private Layout.Alignment getLayoutAlignmentFromGravity() {
        switch (attributes.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
            case Gravity.START:
                return Layout.Alignment.ALIGN_NORMAL;
            case Gravity.RIGHT:
            case Gravity.END:
                return Layout.Alignment.ALIGN_OPPOSITE;
            case Gravity.CENTER_HORIZONTAL:
                return Layout.Alignment.ALIGN_CENTER;
            default:
                return Layout.Alignment.ALIGN_NORMAL;
        }
    }

    public int getAutoSizeStepGranularity() {
        return attributes.getAutoSizeStepGranularity();
    }

    public int getAutoSizeMinTextSize() {
        return attributes.getAutoSizeMinTextSize();
    }

    public int getAutoSizeMaxTextSize() {
        return attributes.getAutoSizeMaxTextSize();
    }

    public int[] getAutoSizeTextAvailableSizes() {
        return attributes.getAutoSizeTextSizes();
    }

    public int getAutoSizeTextType() {
        return attributes.getAutoSizeMode();
    }

    public ColorStateList getAnimationColors() {
        return attributes.getHighlightColor();
    }

    public int getBreakStrategy() {
        return attributes.getBreakStrategy();
    }

    public int getCurrentAnimationColor() {
        return animationColor;
    }

    public int getCurrentTextColor() {
        return textColor;
    }

    public String getFontFeatureSettings() {
        return paint.getFontFeatureSettings();
    }

    public String getFontVariationSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return paint.getFontVariationSettings();
        } else {
            return null;
        }
    }

    public int getGravity() {
        return attributes.getGravity();
    }

    public boolean getIncludeFontPadding() {
        return attributes.isIncludeFontPadding();
    }

    public int getIndex() {
        return index;
    }

    public float getLetterSpacing() {
        return paint.getLetterSpacing();
    }

    public float getLineSpacingExtra() {
        return attributes.getLineSpacingExtra();
    }

    public float getLineSpacingMultiplier() {
        return attributes.getLineSpacingMultiplier();
    }

    public boolean getModerateTransition() {
        return moderateTransition;
    }

    public void setModerateTransition(boolean moderateTransition) {
        this.moderateTransition = moderateTransition;
    }

    public LyricsTextView.OnActiveListener getOnActiveListener() {
        return null;
    }

    public void setOnActiveListener(LyricsTextView.OnActiveListener onActiveListener) {
    }

    public LyricsSdk getValvotia() {
        return playback;
    }

    public LyricsType getScript() {
        return script;
    }

    public int getShadowColor() {
        return attributes.getShadowColor();
    }

    public float getShadowDx() {
        return attributes.getShadowDx();
    }

    public float getShadowDy() {
        return attributes.getShadowDy();
    }

    public float getShadowRadius() {
        return attributes.getShadowRadius();
    }

    public ColorStateList getTextColors() {
        return attributes.getTextColor();
    }

    public float getTextScaleX() {
        return paint.getTextScaleX();
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public Typeface getTypeface() {
        return paint.getTypeface();
    }

    public void setLineSpacing(float add, float mult) {
        // Both setLineSpacing and the other styled setters relayout only when the attribute store
        // reports a change, so repeated equal calls cost nothing.
        if (attributes.setLineSpacing(add, mult)) {
            requestLayout();
            invalidate();
        }
    }

    // Binary search for the largest preset size whose layout stays on one line within the height.
    private float computeAutoSizeTextSize(int contentWidth, int contentHeight) {
        final int[] sizes = attributes.getAutoSizeTextSizes();
        final int count = sizes.length;

        // With no preset sizes the current size is kept, and with one size it is used without
        // measuring.
        switch (count) {
            case 0: return getTextSize();
            case 1: return sizes[0];
        }

        TextPaint paint = this.autoSizePaint;

        if (paint == null) {
            paint = this.autoSizePaint = new TextPaint();
        } else {
            paint.reset();
        }

        // The scratch paint copies typeface, spacing and other settings from the drawing paint, so
        // only the trial size differs.
        paint.set(this.paint);

        int low = 1;
        int high = count - 1;
        int best = 0;
        while (low <= high) {
            final int pivot = (low + high) / 2;
            final int size = sizes[pivot];
            paint.setTextSize(size);
            final Layout l = buildLayout(text, paint, contentWidth);
            if ((l.getLineCount() == 1) && (l.getHeight() <= contentHeight)) {
                best = low;
                low = pivot + 1;
            } else {
                high = pivot - 1;
                best = high;
            }
        }

        return sizes[best];
    }

    private void onTimeChanged(SyncedLyricsController.LineState lineState) {
        // Positions are in milliseconds; the negative check below means a negative position is
        // never shifted.
        int position = lineState.positionMillis;

        // When the state carries no timestamp, the smoothed draw delay from onDraw is added to
        // lineState.positionMillis. This happens only for non-negative positions.
        if (lineState.timestamp < 0 && position > -1) {
            position += this.timeOffset;
        }

        boolean inRange = false;
        // start is the inclusive lower bound and end the exclusive upper bound. At or past
        // end, inRange stays false.
        if (position < this.timeRange.start) {
            inRange = false;
        } else if (position < this.timeRange.end) {
            inRange = true;
        }

        // Work is done while inside the range, and once more on the update that leaves it, so the
        // highlight can drop back to zero.
        if (inRange || this.inRange) {
            final int height = getHeight();
            final int width = getWidth();
            final int left = getPaddingLeft();
            final int top = getPaddingTop();
            final int right = getPaddingRight();
            final int bottom = getPaddingBottom();

            // The bounds start inverted, with left at the right content edge and right at the left
            // padding, so the first dirty rectangle replaces them through min and max.
            this.bounds.left = width - right;
            this.bounds.top = height - bottom;
            this.bounds.right = left;
            this.bounds.bottom = top;

            boolean dirty = false;
            // The script's sync type is read from the frame state, so a track can change its
            // timing type without a relayout.
            final LyricsContent.SyncType format = lineState.typeMap.get(this.script);
            final int scriptTimeFormat = format.value;
            for (int i = 0, c = lines.size(); i < c; ++i) {
                final LyricLine line = lines.get(i);
                line.updateProgress(position, inRange, scriptTimeFormat);
                dirty = dirty || line.dirty;
                if (line.dirty) {
                    this.bounds.left = Math.min(this.bounds.left, line.dirtyRect.left);
                    this.bounds.right = Math.max(this.bounds.right, line.dirtyRect.right);
                    this.bounds.top = Math.min(this.bounds.top, line.dirtyRect.top);
                    this.bounds.bottom = Math.max(this.bounds.bottom, line.dirtyRect.bottom);
                }
            }

            // Only a real change in a highlight width starts a redraw, and the start time is saved
            // so onDraw can measure the delay.
            if (dirty) {
                this.animating = true;
                this.animationStart = SystemClock.elapsedRealtime();
                invalidate();
            }
        }

        this.inRange = inRange;
    }

    /**
     * Builds a StaticLayout with the view's alignment, spacing, padding and break strategy;
     * hyphenation is off, and justification is set off on API 26 and up, where the builder
     * supports it.
     */
    private Layout buildLayout(CharSequence text, TextPaint paint, int boundWidth) {
        Layout layout;
        int sdkInt = Build.VERSION.SDK_INT;
        StaticLayout.Builder builder = StaticLayout.Builder
            .obtain(text, 0, text.length(), paint, boundWidth)
            .setAlignment(getLayoutAlignment())
            .setLineSpacing(
                attributes.getLineSpacingExtra(),
                attributes.getLineSpacingMultiplier()
            )
            .setIncludePad(attributes.isIncludeFontPadding())
            .setBreakStrategy(attributes.getBreakStrategy())
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);

        // The justification setter exists only from API 26, so older devices keep the builder
        // default.
        if (sdkInt >= Build.VERSION_CODES.O) {
            builder = builder.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE);
        }

        layout = builder.build();
        return layout;
    }

    private final Rect bounds = new Rect();

    /**
     * Only a real change resubscribes, so repeated attach or detach calls do not add or remove
     * observers twice.
     */
    private void setAttachedInTree(boolean value) {
        if (this.attachedInTree != value) {
            this.attachedInTree = value;
            updateSubscriptions();
        }
    }

    private void setVisibleInTree(boolean value) {
        if (this.visibleInTree != value) {
            this.visibleInTree = value;
            updateSubscriptions();
        }
    }

    public void setAutoSizePresetSizes(int[] presetSizes, int unit) {
        if (attributes.setAutoSizePresetSizes(presetSizes, unit, getResources().getDisplayMetrics())) {
            requestLayout();
            invalidate();
        }
    }

    public void setAutoSizeTextTypeWithDefaults(int autoSizeTextType) {
        if (attributes.applyAutoSizeType(autoSizeTextType, getResources().getDisplayMetrics())) {
            requestLayout();
            invalidate();
        }
    }

    public void setBreakStrategy(int breakStrategy) {
        if (attributes.setBreakStrategy(breakStrategy)) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * A change in the stored attribute reaches the paint only when it differs from the paint's
     * current value, avoiding a relayout when they already match.
     */
    public void setElegantTextHeight(boolean elegantTextHeight) {
        if (attributes.setElegantTextHeight(elegantTextHeight)) {
            boolean value = attributes.isElegantTextHeight();
            if (value != paint.isElegantTextHeight()) {
                paint.setElegantTextHeight(value);
                requestLayout();
                invalidate();
            }
        }
    }

    private Layout layoutLines(int width, int height) {
        // In uniform auto-size mode, the text size is chosen before building the final layout, so
        // the lines and their widths match the chosen size.
        if (attributes.getAutoSizeMode() == TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) {
            float size = computeAutoSizeTextSize(width, height);
            paint.setTextSize(size);
        }

        final Layout layout = buildLayout(text, paint, width);
        final int lineCount = layout.getLineCount();
        // Time -1 and format 1 are the values without playback; format 1 makes every line's
        // highlight zero.
        int time = -1;
        int scriptTimeFormat = 1;
        if (playback != null) {
            time = playback.getSyncedLyricsController().getPosition();
        }
        if (playback != null) {
            scriptTimeFormat = playback.getSyncedLyricsController().getSyncType(script).value;
        }

        this.lines.clear();
        this.lines.ensureCapacity(lineCount);
        // Each layout line gets its own slice of the timed text, so segment character offsets are
        // relative to that line when measuring highlight widths.
        for (int i = 0; i < lineCount; ++i) {
            final TimedLine text = this.text.subText(layout.getLineStart(i), layout.getLineEnd(i));
            final float left = layout.getLineLeft(i);
            final int top = layout.getLineTop(i);
            final float right = layout.getLineRight(i);
            final int bottom = layout.getLineBottom(i);
            final int baseline = layout.getLineBaseline(i);
            final LyricLine line = new LyricLine(
                paint, text, left, top, right, bottom, baseline
            );
            // Seeding the progress right away keeps a relayout during playback from drawing the
            // lines unhighlighted until the next frame event.
            if (time > 0) {
                line.updateProgress(time, this.inRange, scriptTimeFormat);
            }
            this.lines.add(line);
        }

        return layout;
    }

    /**
     * The view is disabled when there is no lyrics content, no track for the script, an untimed
     * track, or an index from 0 up to below the track's offset; a negative index still leaves it
     * enabled.
     */
    private void updateEnabled() {
        if (lyrics == null) {
            setEnabled(false);
            return;
        }
        LyricsTrack track = lyrics.getTrack(script);
        if (track == null) {
            setEnabled(false);
            return;
        }
        if (track.untimed) {
            setEnabled(false);
            return;
        }
        if (-1 < index && index < track.offset) {
            setEnabled(false);
            return;
        }
        setEnabled(true);
    }

    /**
     * Colors come from the color lists for the current drawable state, with 0 when no state
     * matches, and a redraw happens only if either color changed.
     */
    private void updateColors() {
        final int[] state = getDrawableState();
        final int textColor = attributes.getTextColor().getColorForState(state, 0);

        boolean dirty = false;
        if (textColor != this.textColor) {
            dirty = true;
            this.textColor = textColor;
        }

        final int animationColor = attributes.getHighlightColor().getColorForState(state, 0);
        if (animationColor != this.animationColor) {
            dirty = true;
            this.animationColor = animationColor;
        }

        if (dirty) {
            invalidate();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful color lists can change with the drawable state, so fixed colors skip the
        // lookup.
        if (attributes.getTextColor().isStateful() ||
            attributes.getHighlightColor().isStateful()) {
            updateColors();
        }
    }

    /**
     * The lyrics observer is kept while the view is attached, but the frame observer only while it
     * is both attached and shown, so hidden views get no per-frame work.
     */
    private void updateSubscriptions() {
        Logger.info(
            "%02d update subscriptions: isAttachedInTree=%s, isVisibleInTree=%s",
            Logger.packArgs(
                this.index,
                this.attachedInTree,
                this.visibleInTree
            )
        );

        if (playback == null) {
            return;
        }

        if (attachedInTree) {
            playback.getLyricsObservable().addObserver(lyricsObserver);
        } else {
            playback.getLyricsObservable().removeObserver(lyricsObserver);
        }
        if (attachedInTree && visibleInTree) {
            playback.getSyncedLyricsController().getFrameObservable().addObserver(timeObserver);
        } else {
            playback.getSyncedLyricsController().getFrameObservable().removeObserver(timeObserver);
        }
    }

    /**
     * Resolves the current line and its active window from lyrics, script and index; every path
     * without a valid line falls back to the empty line and its bounds.
     */
    private void updateTimeRange() {
        if (lyrics == null) {
            text = TimedLine.EMPTY;
            timeRange = IntPair.fromBounds(text);
            return;
        }

        LyricsTrack track = lyrics.getTrack(script);
        if (track == null) {
            text = TimedLine.EMPTY;
            timeRange = IntPair.fromBounds(text);
            return;
        }

        if (0 <= index && index < track.lines.length) {
            text = track.lines[index];

            // The last line has no next line to extend to, so it and the non-moderate mode use the
            // line's own span bounds.
            if (!moderateTransition || index >= track.lines.length - 1) {
                timeRange = IntPair.fromBounds(text);
                return;
            }

            final TimedLine nextLine = track.lines[index + 1];
            TimedLine.TimedSegment firstSpan = text.getFirstSpan();
            TimedLine.TimedSegment nextFirstSpan = nextLine.getFirstSpan();
            // Example: this line's first span starts at 12000 ms and the next line's first at
            // 15500 ms, giving a window of 12000 to 15500. A missing first span counts as 0.
            timeRange = IntPair.of(firstSpan == null ? 0 : firstSpan.startTime, nextFirstSpan != null ? nextFirstSpan.startTime : 0);

            return;
        }

        text = TimedLine.EMPTY;
        timeRange = IntPair.fromBounds(text);
    }

    /**
     * One laid-out row of the current lyric line, with its geometry from the layout and the
     * current highlight width measured from its left edge.
     */
    private static final class LyricLine {
        final Paint paint;
        final TimedLine text;
        final IntPair timeRange;
        final int kind;
        final boolean untimed;
        final float fullWidth;

        final float left;
        final int top;
        final float right;
        final int bottom;
        final float baseline;

        float highlightWidth;
        boolean dirty = true;
        final Rect dirtyRect = new Rect();

        LyricLine(
            Paint paint,
            TimedLine text,
            float left,
            int top,
            float right,
            int bottom,
            int baseline
        ) {
            this.paint = paint;
            this.text = text;
            this.timeRange = IntPair.fromBounds(text);
            this.kind = text.getType();
            // A row whose bounds end at or before 0 carries no timing and never gets a highlight.
            this.untimed = this.timeRange.end <= 0;
            // The full text width is what a finished row's highlight equals, and onDraw compares
            // against it to choose the one-color case.
            this.fullWidth = paint.measureText(text, 0, text.length());
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.baseline = baseline;
            this.highlightWidth = 0;
            this.dirtyRect.top = top;
            this.dirtyRect.bottom = bottom;
        }

        /**
         * Types outside 1..3 give no highlight; if either the row type or the script format is 1
         * there is none, if either is 2 the whole row lights at once, and only when both are 3
         * does the width follow the words in time.
         */
        void updateProgress(int time, boolean inRange, int scriptTimeFormat) {
            float old = highlightWidth;

            if (untimed || !inRange) {
                this.highlightWidth = 0;
            } else if (kind <= 0 || 3 < kind) {
                this.highlightWidth = 0;
            } else if (scriptTimeFormat <= 0 || 3 < scriptTimeFormat) {
                this.highlightWidth = 0;
            } else if (kind == 1 || scriptTimeFormat == 1) {
                this.highlightWidth = 0;
            } else if (kind == 2 || scriptTimeFormat == 2) {
                this.highlightWidth = this.fullWidth;
            } else if (time < this.timeRange.start) {
                this.highlightWidth = 0;
            } else if (time >= this.timeRange.end) {
                this.highlightWidth = this.fullWidth;
            } else {
                final List<TimedLine.TimedSegment> segments = this.text.getSpans();
                final int size = segments.size();
                // A result from -size to -1 is read as falling before the segment at -index-1, so
                // the highlight stops at that segment's start.
                final int index = LyricsUtils.binarySearchLine(segments, time);
                if (-size <= index && index <= -1) {
                    final TimedLine.TimedSegment a = segments.get(-index - 1);
                    this.highlightWidth = paint.measureText(text, 0, a.startIndex);
                } else if (0 <= index && index <= size - 1) {
                    final TimedLine.TimedSegment a = segments.get(index);
                    this.highlightWidth = paint.measureText(text, 0, a.startIndex);

                    // Inside a segment, its width is scaled by elapsed time; for a segment from
                    // 1000 to 1400 ms, 40 px wide, at time 1100, the fraction is 40 * 100 / 400 =
                    // 10 px. Zero-length or ended segments count in full.
                    float fraction = paint.measureText(text, a.startIndex, a.endIndex);
                    if (a.endTime - time > 0 && a.startTime != a.endTime) {
                        fraction *= (float) (time - a.startTime) / (a.endTime - a.startTime);
                    }

                    this.highlightWidth += fraction;
                } else {
                    this.highlightWidth = 0;
                }
            }

            // Only the strip between the old and new highlight edges is marked dirty, rounded
            // outward to whole pixels.
            final float delta = this.highlightWidth - old;
            this.dirty = Math.abs(delta) > 0;
            if (delta > 0) {
                this.dirtyRect.left = (int) Math.floor(this.left + old);
                this.dirtyRect.right = (int) Math.ceil(this.left + this.highlightWidth);
            } else if (delta < 0) {
                this.dirtyRect.left = (int) Math.floor(this.left + this.highlightWidth);
                this.dirtyRect.right = (int) Math.ceil(this.left + old);
            }
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        setAttachedInTree(false);
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        // Whether the view is still attached after a temporary detach is judged by having a window
        // token.
        setAttachedInTree(getWindowToken() != null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setAttachedInTree(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setAttachedInTree(false);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown also covers hidden ancestors, so a parent hiding the view stops frame updates as
        // well.
        setVisibleInTree(isShown());
    }

    private long lastFpsTime = 0;
    private int frameCount = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.animating) {
            long time = SystemClock.elapsedRealtime();
            this.animating = false;

            ++this.frameCount;

            // Example: timeOffset 10 with a 30 ms delay gives 20; a 200 ms delay gives 105,
            // clamped to 50.
            final int diff = (int) (time - this.animationStart);
            this.timeOffset = LyricsUtils.clamp((this.timeOffset + diff) / 2, 0, 50);

            // The frame counter starts again about every second.
            if (time - this.lastFpsTime > 1000) {
                this.lastFpsTime = time;
                this.frameCount = 0;
            }
        }

        canvas.save();
        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int right = getWidth() - getPaddingRight();
        final int bottom = getHeight() - getPaddingBottom();
        // Text is clipped to the padded content box and shifted by the left padding and the
        // gravity offset computed in onMeasure.
        canvas.clipRect(left, top, right, bottom);
        canvas.translate(left, textOffsetY);
        for (int i = 0, c = lines.size(); i < c; ++i) {
            final LyricLine line = lines.get(i);
            if (line.highlightWidth <= 0) {
                paint.setColor(textColor);
                canvas.drawText(line.text, 0, line.text.length(), line.left, line.baseline, paint);
            } else if (0 < line.highlightWidth && line.highlightWidth < line.fullWidth) {
                paint.setColor(animationColor);
                canvas.save();
                canvas.clipRect(line.left, line.top, line.left + line.highlightWidth, line.bottom);
                canvas.drawText(line.text, 0, line.text.length(), line.left, line.baseline, paint);
                canvas.restore();
                paint.setColor(textColor);
                canvas.save();
                canvas.clipRect(line.left + line.highlightWidth, line.top, line.right, line.bottom);
                canvas.drawText(line.text, 0, line.text.length(), line.left, line.baseline, paint);
                canvas.restore();
            } else {
                paint.setColor(animationColor);
                canvas.drawText(line.text, 0, line.text.length(), line.left, line.baseline, paint);
            }
        }

        canvas.restore();
    }

    @Override
    @SuppressWarnings("SuspiciousNameCombination")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int layoutWidth;
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                // An exact width is used as given minus padding; otherwise the text's one-line
                // desired width is used, raised to the suggested minimum and capped by an AT_MOST
                // limit.
                layoutWidth = Math.max(0, widthSize - getHorizontalPadding());
                break;
            default:
                int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
                width += getHorizontalPadding();
                width = Math.max(width, getSuggestedMinimumWidth());
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(widthSize, width);
                }
                layoutWidth = Math.max(0, width - getHorizontalPadding());
                break;
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int layoutHeight;
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                layoutHeight = Math.max(0, heightSize - getVerticalPadding());
                break;
            case MeasureSpec.AT_MOST:
                layoutHeight = Math.max(0, heightSize - getVerticalPadding());
                break;
            default:
                // Without a height limit, the layout may use the largest int height, so auto-size
                // never rejects a size for height.
                layoutHeight = Math.max(0, Integer.MAX_VALUE - getVerticalPadding());
                break;
        }


        final Layout layout = layoutLines(layoutWidth, layoutHeight);

        this.contentWidth = layout.getWidth() + getHorizontalPadding();

        final int top = getPaddingTop();
        final int bottom = getPaddingBottom();
        final int actualAdj = layout.getHeight();
        // An exact height is kept even when the text is taller or shorter; other modes wrap the
        // layout height plus padding.
        if (heightMode == MeasureSpec.EXACTLY) {
            this.contentHeight = heightSize;
        } else {
            this.contentHeight = actualAdj + top + bottom;
        }

        // Example for the default centered case: height 100, padding 10 and 10, text 40 high gives
        // an offset of 10 + (80 - 40) / 2 = 30.
        switch (attributes.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                this.textOffsetY = top;
                break;
            case Gravity.BOTTOM:
                this.textOffsetY = contentHeight - actualAdj - bottom;
                break;
            default:
                final int adjHeight = contentHeight - top - bottom;
                this.textOffsetY = top + (adjHeight - actualAdj) / 2;
                break;
        }

        // The content sizes and text offset must be set before the superclass measure, which reads
        // them through the content size getters below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected int getMeasuredContentWidth() {
        return this.contentWidth;
    }

    @Override
    protected int getMeasuredContentHeight() {
        return this.contentHeight;
    }

    @Override
    protected int getMinimumContentWidth() {
        return Math.max(contentWidth, super.getMinimumContentWidth());
    }

    @Override
    protected int getMinimumContentHeight() {
        return Math.max(contentHeight, super.getMinimumContentHeight());
    }

    public void setAnimationColor(ColorStateList colors) {
        if (attributes.setHighlightColor(colors)) {
            updateColors();
        }
    }

    public void setAnimationColor(int color) {
        if (attributes.setHighlightColor(color)) {
            updateColors();
        }
    }

    public void applyShadow(float radius, float dx, float dy, int color) {
        if (attributes.setShadowLayer(radius, dx, dy, color)) {
            paint.setShadowLayer(radius, dx, dy, color);
            invalidate();
        }
    }

    /**
     * Typeface, fake bold and skew are compared one by one, so one relayout covers any number of
     * changes.
     */
    void applyTypeface(Typeface tf, boolean fakeBold, float textSkewX) {
        boolean dirty = false;

        if (paint.getTypeface() != tf) {
            dirty = true;
            paint.setTypeface(tf);
        }

        if (paint.isFakeBoldText() != fakeBold) {
            dirty = true;
            paint.setFakeBoldText(fakeBold);
        }

        if (textSkewX != skewX) {
            dirty = true;
            this.skewX = textSkewX;
            paint.setTextSkewX(textSkewX);
        }

        if (dirty) {
            requestLayout();
            invalidate();
        }
    }

    public void setFontFeatureSettings(String fontFeatureSettings) {
        if (!Objects.equals(fontFeatureSettings, paint.getFontFeatureSettings())) {
            paint.setFontFeatureSettings(fontFeatureSettings);
            requestLayout();
            invalidate();
        }
    }

    public void setGravity(int gravity) {
        if (attributes.setGravity(gravity)) {
            requestLayout();
            invalidate();
        }
    }

    public void setIncludeFontPadding(boolean includePad) {
        if (attributes.setIncludeFontPadding(includePad)) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * The new index is applied before enabling and time range are worked out, and the layout is
     * rebuilt so the lines match the new text.
     */
    public void setIndex(int index) {
        Logger.verbose("%d -> %d", Logger.packArgs(this.index, index));
        this.index = index;
        updateEnabled();
        updateTimeRange();
        requestLayout();
        invalidate();
    }

    public void setLetterSpacing(float letterSpacing) {
        if (attributes.setLetterSpacing(letterSpacing)) {
            float value = attributes.getLetterSpacing();

            if (value != paint.getLetterSpacing()) {
                paint.setLetterSpacing(value);
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Called with lyrics from the lyrics observer and from setText; the index is kept, so the same
     * position is shown in the new content.
     */
    void setLyrics(LyricsContent lyrics) {
        this.lyrics = lyrics;
        updateEnabled();
        updateTimeRange();
        requestLayout();
        invalidate();
    }

    /**
     * The old source loses both observers before the switch; updateSubscriptions then joins the
     * new one only as far as attach and visibility allow.
     */
    public void setValvotia(LyricsSdk playback) {
        if (playback == this.playback) {
            return;
        }

        if (this.playback != null) {
            this.playback.getLyricsObservable().removeObserver(lyricsObserver);
            this.playback.getSyncedLyricsController().getFrameObservable().removeObserver(timeObserver);
        }

        this.playback = playback;
        updateSubscriptions();
    }

    void setRawTextSize(float size) {
        if (size != paint.getTextSize()) {
            paint.setTextSize(size);
            requestLayout();
            invalidate();
        }
    }

    public void setScript(LyricsType script) {
        this.script = script;
        updateEnabled();
        updateTimeRange();
        requestLayout();
        invalidate();
    }

    /**
     * Plain text becomes content with one untimed TEXT line at index 0, which never gets a
     * highlight; null clears the lyrics and sets the index to -1.
     */
    void setText(CharSequence lyrics) {
        LyricsContent content = null;
        int index = -1;
        if (lyrics != null) {
            final TimedLine line = new TimedLine(
                LyricsContent.SyncType.TEXT.value,
                lyrics.toString(),
                Collections.emptyList()
            );
            content = LyricsContent.create(
                new TrackDetails.TrackDetailsBuilder().setTimedLyrics(line).build()
            );
            index = 0;
        }
        setLyrics(content);
        setIndex(index);
    }

    public void setTextColor(ColorStateList colors) {
        if (attributes.setTextColors(colors)) {
            updateColors();
        }
    }

    public void setTextColor(int color) {
        if (attributes.setTextColor(color)) {
            updateColors();
        }
    }

    public void setTextScaleX(float size) {
        if (attributes.setTextScaleX(size)) {
            float scale = attributes.getTextScaleX();
            if (scale != paint.getTextScaleX()) {
                paint.setTextScaleX(scale);
                requestLayout();
                invalidate();
            }
        }
    }

    public void setTextSize(float size) {
        // The size is stored in sp and turned into pixels with the display metrics before reaching
        // the paint.
        if (attributes.setTextSizeSp(size, getResources().getDisplayMetrics())) {
            setRawTextSize(attributes.getTextSize());
        }
    }

    public void setTypeface(Typeface tf) {
        if (attributes.setTypeface(tf)) {
            applyTypeface(attributes.getTypeface(), attributes.isFakeBold(), attributes.getTextSkewX());
        }
    }

    public interface OnActiveListener {
    }

    IntPair getTimeRange() {
        return timeRange;
    }

    LyricsContent getLyrics() {
        return lyrics;
    }

    /**
     * Returns the current line of the current script, or null when there is no content, no track,
     * or the index is out of range.
     */
    CharSequence getText() {
        if (lyrics == null) {
            return null;
        }
        LyricsTrack track = lyrics.getTrack(script);
        if (track == null) {
            return null;
        }
        if (0 <= index && index < track.lines.length) {
            return track.lines[index];
        }
        return null;
    }

    /**
     * Forwards lyrics changes to the view through a weak reference and drops them once the view is
     * gone.
     */
    private static final class LyricsObserver implements Callback {
        @SuppressWarnings("unused")
        final WeakReference<LyricsTextView> view;

        LyricsObserver(LyricsTextView view) {
            this.view = new WeakReference<>(view);
        }

        public void acceptLyrics(LyricsContent result) {
            LyricsTextView view = this.view.get();
            if (view != null) {
                view.setLyrics(result);
            }
        }

        @Override
        public void onChanged(Object result) {
            // The cast assumes the lyrics observable delivers LyricsContent values.
            acceptLyrics((LyricsContent) result);
        }
    }

    private static final class TimeObserver implements Callback {
        private final WeakReference<LyricsTextView> view;

        TimeObserver(LyricsTextView view) {
            this.view = new WeakReference<>(view);
        }

        /**
         * Null frame states are ignored, so onTimeChanged always receives a state to read.
         */
        public void acceptTime(SyncedLyricsController.LineState lineState) {
            if (lineState != null) {
                LyricsTextView view = this.view.get();
                if (view != null) {
                    view.onTimeChanged(lineState);
                }
            }
        }

        @Override
        public void onChanged(Object result) {
            acceptTime((SyncedLyricsController.LineState) result);
        }
    }
}
