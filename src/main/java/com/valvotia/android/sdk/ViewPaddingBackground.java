/*
 * Holds a view's padding and background so they can be read from XML attributes, changed in code
 * and applied to views. loadFromAttributes reads padding out of a TypedArray, using a map from
 * fixed keys to attribute indexes, and may keep start and end pending until a view's layout
 * direction is known. The left, right, start and end getters run resolvePadding, which maps those
 * values onto left and right once. The background comes from a color, a drawable resource or a
 * given drawable, and backgroundType records which. applyTo sets the padding and gives each view
 * its own copy of the background, cached weakly per view and dropped whenever the background
 * instance changes.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;

import java.util.WeakHashMap;

final class ViewPaddingBackground {
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int paddingStart;
    private int paddingEnd;
    private Drawable background;
    /**
     * False while start and end values are still waiting for resolvePadding to map them onto left
     * and right.
     */
    private boolean paddingResolved;
    /**
     * 1 for a color, 2 for a drawable resource, 3 for a caller-supplied drawable, and 0 before any
     * is set.
     */
    private int backgroundType;
    /**
     * Used only while backgroundType is 2, so that setResourceBackground can skip reloading the
     * same resource.
     */
    private int backgroundResId;
    /**
     * Maps each view to its own copy of background; the keys are weak, so an entry goes away once
     * its view is no longer referenced.
     */
    private WeakHashMap drawableCache;
    
    ViewPaddingBackground() {
        this.paddingResolved = false;
        this.backgroundType = 0;
        this.backgroundResId = 0;
        this.drawableCache = new WeakHashMap<Object, Drawable>();
    }
    
    /**
     * Marks padding resolved even when no side changed, so any pending start and end values are
     * discarded; returns whether any side differed.
     */
    private boolean updatePadding(final int left, final int top, final int right, final int bottom) {
        final boolean changed = this.paddingLeft != left || this.paddingTop != top || this.paddingRight != right || this.paddingBottom != bottom;
        if (changed) {
            this.paddingLeft = left;
            this.paddingTop = top;
            this.paddingRight = right;
            this.paddingBottom = bottom;
        }
        this.paddingResolved = true;
        return changed;
    }
    
    /**
     * Acts only on a different instance, so passing the current drawable again returns false and
     * leaves the type, resource id and cached copies as they are.
     */
    private boolean updateBackground(final Drawable background, final int backgroundType) {
        final boolean changed = this.background != background;
        if (changed) {
            // Any type other than 2 that replaces a type-2 background forgets the resource id; for
            // type 2, setResourceBackground has already stored the new id.
            switch (backgroundType) {
                case 1: {
                    if (this.backgroundType == 2) {
                        this.backgroundResId = 0;
                        break;
                    }
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    if (this.backgroundType == 2) {
                        this.backgroundResId = 0;
                        break;
                    }
                    break;
                }
                case 0: {
                    if (this.backgroundType == 2) {
                        this.backgroundResId = 0;
                        break;
                    }
                    break;
                }
            }
            this.backgroundType = backgroundType;
            this.background = background;
            // Copies of the old background are dropped, so the next applyTo copies this one.
            this.drawableCache.clear();
        }
        return changed;
    }
    
    void copyFrom(final ViewPaddingBackground viewPaddingBackground) {
        // Copies padding and shares the same background instance. Type, resource id and per-view
        // copies are not carried over, and this one's copies of its old background are dropped.
        this.paddingLeft = viewPaddingBackground.paddingLeft;
        this.paddingTop = viewPaddingBackground.paddingTop;
        this.paddingRight = viewPaddingBackground.paddingRight;
        this.paddingBottom = viewPaddingBackground.paddingBottom;
        this.paddingStart = viewPaddingBackground.paddingStart;
        this.paddingEnd = viewPaddingBackground.paddingEnd;
        this.paddingResolved = viewPaddingBackground.paddingResolved;
        this.background = viewPaddingBackground.background;
        this.drawableCache.clear();
    }
    
    /**
     * After resolving, end is the right side in a left-to-right layout and the left side in a
     * right-to-left one.
     */
    int getPaddingEnd(final View view) {
        this.resolvePadding(view);
        int padding;
        if (LyricsUtils.isLayoutRtl(view)) {
            padding = this.paddingLeft;
        }
        else {
            padding = this.paddingRight;
        }
        return padding;
    }
    
    int getPaddingLeft(final View view) {
        this.resolvePadding(view);
        return this.paddingLeft;
    }
    
    int getPaddingRight(final View view) {
        this.resolvePadding(view);
        return this.paddingRight;
    }
    
    /**
     * Mirror of getPaddingEnd: start is left in a left-to-right layout and right in a
     * right-to-left one.
     */
    int getPaddingStart(final View view) {
        this.resolvePadding(view);
        int padding;
        if (LyricsUtils.isLayoutRtl(view)) {
            padding = this.paddingRight;
        }
        else {
            padding = this.paddingLeft;
        }
        return padding;
    }
    
    /**
     * sparseIntArray maps the keys read into paddingAttr through endAttr and backgroundAttr to
     * indexes in typedArray; a missing key or an unset attribute leaves that side at 0 and the
     * all-sides value at -1.
     */
    void loadFromAttributes(final Context context, final TypedArray typedArray, final SparseIntArray sparseIntArray) {
        final Resources resources = context.getResources();
        final int paddingAttr = sparseIntArray.get(65536, -1);
        final boolean hasPadding = paddingAttr >= 0 && typedArray.hasValue(paddingAttr);
        int padding;
        if (hasPadding) {
            padding = typedArray.getDimensionPixelSize(paddingAttr, -1);
        }
        else {
            padding = -1;
        }
        final int leftAttr = sparseIntArray.get(65537, -1);
        final boolean hasLeft = leftAttr >= 0 && typedArray.hasValue(leftAttr);
        int left;
        if (hasLeft) {
            left = typedArray.getDimensionPixelSize(leftAttr, 0);
        }
        else {
            left = 0;
        }
        final int topAttr = sparseIntArray.get(65538, -1);
        int top = 0;
        if (topAttr >= 0) {
            if (typedArray.hasValue(topAttr)) {
                top = typedArray.getDimensionPixelSize(topAttr, 0);
            }
        }
        final int rightAttr = sparseIntArray.get(65539, -1);
        final boolean hasRight = rightAttr >= 0 && typedArray.hasValue(rightAttr);
        int right;
        if (hasRight) {
            right = typedArray.getDimensionPixelSize(rightAttr, 0);
        }
        else {
            right = 0;
        }
        final int bottomAttr = sparseIntArray.get(65540, -1);
        int bottom = 0;
        if (bottomAttr >= 0) {
            if (typedArray.hasValue(bottomAttr)) {
                bottom = typedArray.getDimensionPixelSize(bottomAttr, 0);
            }
        }
        final int startAttr = sparseIntArray.get(65541, -1);
        final boolean hasStart = startAttr >= 0 && typedArray.hasValue(startAttr);
        int start;
        if (hasStart) {
            start = typedArray.getDimensionPixelSize(startAttr, 0);
        }
        else {
            start = 0;
        }
        final int endAttr = sparseIntArray.get(65542, -1);
        final boolean hasEnd = endAttr >= 0 && typedArray.hasValue(endAttr);
        int end;
        if (hasEnd) {
            end = typedArray.getDimensionPixelSize(endAttr, 0);
        }
        else {
            end = 0;
        }
        // A single padding value applies to all four sides.
        if (padding >= 0) {
            this.paddingResolved = true;
            left = (top = padding);
            right = left;
            bottom = left;
        }
        else if (LyricsUtils.needsRtlFallback(context)) {
            int resolvedLeft;
            if (!hasLeft && hasStart) {
                resolvedLeft = start;
            }
            else {
                resolvedLeft = left;
            }
            if (!hasRight && hasEnd) {
                right = end;
            }
            this.paddingResolved = true;
            left = resolvedLeft;
        }
        else {
            // When start or end was given, resolvePadding later overwrites both left and right:
            // start 8 with no end gives left 8 and right 0 in a left-to-right view, even if right
            // was set.
            this.paddingResolved = (!hasStart && !hasEnd);
        }
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        if (!this.paddingResolved) {
            this.paddingStart = start;
            this.paddingEnd = end;
        }
        final int backgroundAttr = sparseIntArray.get(65545, -1);
        final int resId;
        // getResourceId returns the default -1 for a value that is not a resource reference, so an
        // inline value sets no background.
        if (backgroundAttr >= 0 && typedArray.hasValue(backgroundAttr)) {
            resId = typedArray.getResourceId(backgroundAttr, -1);
        }
        else {
            resId = -1;
        }
        if (resId >= 0) {
            final TypedValue typedValue = new TypedValue();
            // Resolves references to the final value, which for a drawable is its file name. An
            // unknown id throws Resources.NotFoundException.
            resources.getValue(resId, typedValue, true);
            // A resolved string (a drawable file) or reference is loaded as a drawable, and a
            // color resource in any of the four color formats becomes a ColorDrawable; other types
            // leave the background unchanged.
            switch (typedValue.type) {
                case TypedValue.TYPE_STRING:
                case TypedValue.TYPE_REFERENCE: {
                    this.setResourceBackground(resId, context);
                    break;
                }
                case TypedValue.TYPE_FIRST_COLOR_INT:
                case TypedValue.TYPE_INT_COLOR_RGB8:
                case TypedValue.TYPE_INT_COLOR_ARGB4:
                case TypedValue.TYPE_LAST_COLOR_INT: {
                    this.setColor(typedArray.getColor(backgroundAttr, 0));
                    break;
                }
            }
        }
    }
    
    /**
     * Maps start and end by the view's direction at first use only; once resolved, a later change
     * of direction does not remap them.
     */
    private void resolvePadding(final View view) {
        if (!this.paddingResolved) {
            if (LyricsUtils.isLayoutRtl(view)) {
                this.paddingLeft = this.paddingEnd;
                this.paddingRight = this.paddingStart;
            }
            else {
                this.paddingLeft = this.paddingStart;
                this.paddingRight = this.paddingEnd;
            }
            this.paddingResolved = true;
        }
    }
    
    /**
     * A ColorDrawable already in place is mutated first so that its color no longer shares state
     * with drawables from the same source; since the instance is then unchanged, updateBackground
     * returns false.
     */
    boolean setColor(final int color) {
        ColorDrawable mutate;
        if (this.background instanceof ColorDrawable) {
            mutate = (ColorDrawable)this.background;
            mutate.mutate();
            mutate.setColor(color);
        }
        else {
            mutate = new ColorDrawable(color);
        }
        return this.updateBackground(mutate, 1);
    }
    
    boolean setResourceBackground(final int backgroundResId, final Context context) {
        Drawable drawable;
        // A resource id of 0 clears the background, and the id already set keeps it.
        if ((this.backgroundType == 2 && this.backgroundResId == backgroundResId) || backgroundResId == 0) {
            drawable = backgroundResId == 0 ? null : this.background;
        }
        else {
            // Context.getDrawable needs API 21 and throws Resources.NotFoundException for an
            // unknown id.
            drawable = context.getDrawable(backgroundResId);
        }
        // Stored before updateBackground so that its type-2 case keeps the new id.
        this.backgroundResId = backgroundResId;
        return this.updateBackground(drawable, 2);
    }
    
    void applyTo(final View view) {
        // setPadding takes left, top, right and bottom.
        view.setPadding(this.getPaddingLeft(view), this.getPaddingTop(), this.getPaddingRight(view), this.getPaddingBottom());
        Drawable mutate;
        // A cached copy for this view is reused; otherwise the background is mutated and then
        // cloned through its ConstantState, so each view gets its own instance and state changes
        // on one view do not reach the others.
        if ((mutate = (Drawable)this.drawableCache.get(view)) == null && this.background != null) {
            mutate = this.background.mutate();
            final Drawable.ConstantState constantState = mutate.getConstantState();
            if ((mutate = ((constantState != null) ? constantState.newDrawable() : null)) != null) {
                this.drawableCache.put(view, mutate);
            }
        }

        // A drawable without a ConstantState cannot be cloned, so the shared instance is set and
        // nothing is cached, which means cloning is tried again on the next call; a null
        // background clears the view's background.
        if (mutate == null) {
            mutate = this.background;
        }

        view.setBackground(mutate);
    }

    Drawable getBackground() {
        return this.background;
    }

    int getPaddingBottom() {
        return this.paddingBottom;
    }

    int getPaddingTop() {
        return this.paddingTop;
    }

    /**
     * Type 3 is a drawable supplied by the caller; if the instance changes, a resource id held
     * from type 2 is cleared.
     */
    boolean setDrawable(final Drawable drawable) {
        return updateBackground(drawable, 3);
    }

    /**
     * Sets the physical sides only and marks padding resolved, so stored start and end values no
     * longer apply.
     */
    boolean setPadding(final int left, final int top, final int right, final int bottom) {
        return updatePadding(left, top, right, bottom);
    }
}
