/*
 * Holds the intended width, height, margins and gravity for a view, and writes them into the
 * view's LayoutParams, calling setLayoutParams only when something differs. forClass looks up,
 * once per LayoutParams class, the (int, int) constructor, the public gravity field and margin
 * support, caches them, and returns a fresh applier. readAttributes fills the values from a
 * TypedArray. Start and end margins stay pending until a view's layout direction is known;
 * resolveDirection then maps them to left and right once, and the resolved flag records that this
 * is done.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

final class LayoutParamsApplier
{
    /**
     * Keyed by LayoutParams class, filled lazily by forClass and never cleared.
     */
    private static Map infoCache = new HashMap();
    private int width;
    private int height;
    private int topMargin;
    private int leftMargin;
    private int rightMargin;
    private int bottomMargin;
    private int startMargin;
    private int endMargin;
    /**
     * True once left and right are final; while false, startMargin and endMargin still have to be
     * mapped for a view's direction.
     */
    private boolean resolved;
    private Constructor paramsConstructor;
    private int gravity;
    private Field gravityField;
    
    // Maps the start/end margins to left/right once the layout direction of the view is known.
    private void resolveDirection(final View view) {
        // Runs once only, so a later change of the view's direction does not remap. For example,
        // in RTL with start 8 and end 16 this gives left 16 and right 8.
        if (!this.resolved) {
            if (LyricsUtils.isLayoutRtl(view)) {
                this.leftMargin = this.endMargin;
                this.rightMargin = this.startMargin;
            }
            else {
                this.leftMargin = this.startMargin;
                this.rightMargin = this.endMargin;
            }
            this.resolved = true;
        }
    }
    
    static LayoutParamsApplier forClass(final Class clazz) {
        // The reflective lookup runs only on the first request for a class, but each call returns
        // a new applier with its own values.
        ParamsInfo paramsInfo = (ParamsInfo)LayoutParamsApplier.infoCache.get(clazz);
        if (paramsInfo == null) {
            paramsInfo = new ParamsInfo(clazz);
            LayoutParamsApplier.infoCache.put(clazz, paramsInfo);
        }
        return paramsInfo.create();
    }
    
    void apply(final View view) {
        boolean changed = false;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            if (this.paramsConstructor != null) {
                try {
                    // The class's (int, int) constructor is tried first so margins and gravity
                    // have a field to land in; a failure is logged and falls through.
                    layoutParams = (ViewGroup.LayoutParams)this.paramsConstructor.newInstance(this.width, this.height);
                }
                catch (final Throwable e) {
                    Logger.warnThrowable(e, e.getMessage());
                }
            }
            if (layoutParams == null) {
                // Plain ViewGroup.LayoutParams has no margins, so the margin block below is
                // skipped for it.
                layoutParams = new ViewGroup.LayoutParams(this.width, this.height);
            }
        }
        // Each property is compared before writing so that changed stays false when everything
        // already matches, and no relayout is requested.
        if (layoutParams.width != this.width) {
            layoutParams.width = this.width;
            changed = true;
        }
        if (layoutParams.height != this.height) {
            layoutParams.height = this.height;
            changed = true;
        }
        // Margins are written only when the params support them; start/end are first mapped to
        // left/right for this view's direction.
        this.resolveDirection(view);
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
            if (marginLayoutParams.leftMargin != this.leftMargin) {
                marginLayoutParams.leftMargin = this.leftMargin;
                changed = true;
            }
            if (marginLayoutParams.topMargin != this.topMargin) {
                marginLayoutParams.topMargin = this.topMargin;
                changed = true;
            }
            if (marginLayoutParams.rightMargin != this.rightMargin) {
                marginLayoutParams.rightMargin = this.rightMargin;
                changed = true;
            }
            if (marginLayoutParams.bottomMargin != this.bottomMargin) {
                marginLayoutParams.bottomMargin = this.bottomMargin;
                changed = true;
            }
        }
        if (this.gravityField != null) {
            try {
                // Gravity is read and written by reflection because it is a public int field on
                // several unrelated LayoutParams classes.
                if (this.gravityField.getInt(layoutParams) != this.gravity) {
                    this.gravityField.setInt(layoutParams, this.gravity);
                    changed = true;
                }
            }
            catch (final Throwable e) {
                Logger.error(e, e.getMessage());
            }
        }
        if (changed) {
            view.setLayoutParams(layoutParams);
        }
    }
    
    /**
     * Copies the resolved flag together with start and end, so the copy maps margins exactly as
     * this one would.
     */
    void copyFrom(final LayoutParamsApplier other) {
        this.paramsConstructor = other.paramsConstructor;
        this.width = other.width;
        this.height = other.height;
        this.leftMargin = other.leftMargin;
        this.topMargin = other.topMargin;
        this.rightMargin = other.rightMargin;
        this.bottomMargin = other.bottomMargin;
        this.startMargin = other.startMargin;
        this.endMargin = other.endMargin;
        this.resolved = other.resolved;
        this.gravity = other.gravity;
        this.gravityField = other.gravityField;
    }
    
    int getEndMargin(final View view) {
        this.resolveDirection(view);
        // Checks the direction again on every call. After resolution, end is the left margin in
        // RTL and the right margin in LTR.
        return LyricsUtils.isLayoutRtl(view) ? this.leftMargin : this.rightMargin;
    }
    
    int getLeftMargin(final View view) {
        this.resolveDirection(view);
        return this.leftMargin;
    }
    
    int getRightMargin(final View view) {
        this.resolveDirection(view);
        return this.rightMargin;
    }
    
    int getStartMargin(final View view) {
        this.resolveDirection(view);
        return LyricsUtils.isLayoutRtl(view) ? this.rightMargin : this.leftMargin;
    }
    
    // attrIndices maps internal attribute ids to their index in attrs.
    void readAttributes(final Context context, final TypedArray attrs, final SparseIntArray attrIndices) {
        // Missing width and height attributes fall back to LayoutParams.WRAP_CONTENT.
        final int valueAttr = attrIndices.get(196608, -1);
        final int layoutWidth = (valueAttr < 0 || !attrs.hasValue(valueAttr)) ? ViewGroup.LayoutParams.WRAP_CONTENT : attrs.getLayoutDimension(valueAttr, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int valueAttr2 = attrIndices.get(196609, -1);
        final int layoutHeight = (valueAttr2 < 0 || !attrs.hasValue(valueAttr2)) ? ViewGroup.LayoutParams.WRAP_CONTENT : attrs.getLayoutDimension(valueAttr2, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setWidth(layoutWidth);
        this.setHeight(layoutHeight);
        final int valueAttr3 = attrIndices.get(196610, -1);
        // -1 when absent; a non-negative value overrides all four sides.
        final int margin = (valueAttr3 < 0 || !attrs.hasValue(valueAttr3)) ? -1 : attrs.getDimensionPixelSize(valueAttr3, -1);
        final int valueAttr4 = attrIndices.get(196611, -1);
        final boolean hasLeft = valueAttr4 >= 0 && attrs.hasValue(valueAttr4);
        final int left = hasLeft ? attrs.getDimensionPixelSize(valueAttr4, 0) : 0;
        final int valueAttr5 = attrIndices.get(196612, -1);
        final boolean hasTop = valueAttr5 >= 0 && attrs.hasValue(valueAttr5);
        final int top = hasTop ? attrs.getDimensionPixelSize(valueAttr5, 0) : 0;
        final int valueAttr6 = attrIndices.get(196613, -1);
        final boolean hasRight = valueAttr6 >= 0 && attrs.hasValue(valueAttr6);
        final int right = hasRight ? attrs.getDimensionPixelSize(valueAttr6, 0) : 0;
        final int valueAttr7 = attrIndices.get(196614, -1);
        final boolean hasBottom = valueAttr7 >= 0 && attrs.hasValue(valueAttr7);
        final int bottom = hasBottom ? attrs.getDimensionPixelSize(valueAttr7, 0) : 0;
        final int valueAttr8 = attrIndices.get(196615, -1);
        final boolean hasStart = valueAttr8 >= 0 && attrs.hasValue(valueAttr8);
        final int start = hasStart ? attrs.getDimensionPixelSize(valueAttr8, 0) : 0;
        final int valueAttr9 = attrIndices.get(196616, -1);
        final boolean hasEnd = valueAttr9 >= 0 && attrs.hasValue(valueAttr9);
        final int end = hasEnd ? attrs.getDimensionPixelSize(valueAttr9, 0) : 0;
        int resolvedLeft = left;
        int resolvedRight = right;
        int resolvedBottom = bottom;
        int resolvedTop = top;
        // Example: a margin of 4 gives 4 on every side, and start and end are dropped because
        // resolved becomes true.
        if (margin >= 0) {
            this.resolved = true;
            resolvedLeft = margin;
            resolvedRight = margin;
            resolvedBottom = margin;
            resolvedTop = margin;
        }
        else if (LyricsUtils.needsRtlFallback(context)) {
            if (!hasLeft && hasStart) {
                resolvedLeft = start;
            }
            if (!hasRight && hasEnd) {
                resolvedRight = end;
            }
            this.resolved = true;
        }
        else {
            // Stays unresolved only when start or end was given. In that case resolveDirection
            // later overwrites both left and right from start and end, and a missing one counts as
            // 0.
            this.resolved = !(hasStart || hasEnd);
        }
        this.leftMargin = resolvedLeft;
        this.topMargin = resolvedTop;
        this.rightMargin = resolvedRight;
        this.bottomMargin = resolvedBottom;
        if (!this.resolved) {
            this.startMargin = start;
            this.endMargin = end;
        }
        final int gravityAttr = attrIndices.get(196619, -1);
        // A missing gravity attribute gives START | TOP.
        this.setGravity((gravityAttr < 0 || !attrs.hasValue(gravityAttr)) ? Gravity.START | Gravity.TOP : attrs.getInt(gravityAttr, Gravity.START | Gravity.TOP));
    }
    
    boolean setGravity(int gravity) {
        // A missing axis is filled in: horizontal falls back to START and vertical to TOP, so
        // CENTER_VERTICAL alone becomes CENTER_VERTICAL | START. Returns whether the stored
        // gravity changed.
        if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity) == 0x0) {
            gravity |= Gravity.START;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0x0) {
            gravity |= Gravity.TOP;
        }
        final boolean b = this.gravity != gravity;
        if (b) {
            this.gravity = gravity;
        }
        return b;
    }
    
    boolean setHeight(final int height) {
        // Reports whether the value changed, as setWidth does.
        final boolean b = this.height != height;
        if (b) {
            this.height = height;
        }
        return b;
    }
    
    boolean setWidth(final int width) {
        final boolean b = this.width != width;
        if (b) {
            this.width = width;
        }
        return b;
    }
    
    private LayoutParamsApplier(final Constructor paramsConstructor_, final Field gravityField_, final boolean hasMargins) {
        this.paramsConstructor = paramsConstructor_;
        this.gravityField = gravityField_;
        // Classes without margin support start out resolved, since there are no start or end
        // margins to map.
        this.resolved = !hasMargins;
    }
    
    int getBottomMargin() {
        return this.bottomMargin;
    }
    
    int getGravity() {
        return this.gravity;
    }
    
    int getHeight() {
        return this.height;
    }
    
    int getTopMargin() {
        return this.topMargin;
    }
    
    int getWidth() {
        return this.width;
    }
    
    /**
     * Reflection results for one LayoutParams class; a missing constructor or gravity field stays
     * null and is logged as a warning.
     */
    private static class ParamsInfo
    {
        Constructor constructor;
        final boolean hasMargins;
        Field gravityField;
        
        LayoutParamsApplier create() {
            return new LayoutParamsApplier(this.constructor, this.gravityField, this.hasMargins);
        }
        
        ParamsInfo(final Class clazz) {
            try {
                this.constructor = clazz.getConstructor(Integer.TYPE, Integer.TYPE);
            }
            catch (final Throwable e) {
                Logger.warnThrowable(e, "%s has no constructor LayoutParams(int, int)", Logger.packArgs(clazz));
            }
            this.hasMargins = ViewGroup.MarginLayoutParams.class.isAssignableFrom(clazz);
            this.gravityField = null;
            try {
                this.gravityField = clazz.getField("gravity");
            }
            catch (final Throwable e) {
                Logger.warnThrowable(e, "%s has no gravity", Logger.packArgs(clazz));
            }
        }
    }
}
