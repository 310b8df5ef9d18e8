/*
 * Detects taps and scrolls over a container and reports which child was hit. A GestureDetector is
 * built with this object as both its gesture and double-tap listener, and onTouch feeds it the raw
 * events. Confirmed single taps and double taps are hit-tested against the container's children
 * from the top down, with translation included. The matching listener receives a Pair of the
 * child's index and view, and its Boolean result becomes the handled flag. The scroll listener
 * gets the container itself, and nothing fires unless callers route touch events through onTouch.
 */
package com.valvotia.android.sdk;

import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.Function;

final class ChildTapDetector extends GestureDetector.SimpleOnGestureListener
{
    private final GestureDetector detector;
    private final ViewGroup container;
    private Function singleTapListener;
    private Function doubleTapListener;
    private Function scrollListener;
    
    // Returns the topmost child (index and view) under the given point, taking translation into account.
    private Pair findChildAt(final float x, final float y) {
        // Scans from the last index down because later children are drawn over earlier ones by
        // default, so where children overlap the topmost one wins.
        for (int i = this.container.getChildCount() - 1; i >= 0; --i) {
            final View child = this.container.getChildAt(i);
            if (child != null) {
                final float translationX = child.getTranslationX();
                final float translationY = child.getTranslationY();
                // All four edges are inclusive, and only translation shifts the bounds. For
                // example, left 10, right 110 and translationX 20 match any x from 30 to 130.
                if (x >= child.getLeft() + translationX && x <= child.getRight() + translationX && y >= child.getTop() + translationY && y <= child.getBottom() + translationY) {
                    return Pair.create(i, child);
                }
            }
        }
        // Also reached when the container is empty; both tap handlers then report the event as
        // unhandled.
        return null;
    }
    
    @Override
    public boolean onDoubleTap(final MotionEvent motionEvent) {
        if (this.doubleTapListener != null) {
            final Pair child = this.findChildAt(motionEvent.getX(), motionEvent.getY());
            if (child != null) {
                // The listener must return a non-null Boolean, because the result is unboxed here.
                return (boolean)this.doubleTapListener.apply(child);
            }
        }
        return false;
    }
    
    void setScrollListener(final Function listener) {
        this.scrollListener = listener;
    }
    
    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // Scroll distances and events are ignored, and no child is hit-tested for a scroll.
        return this.scrollListener != null && (boolean)this.scrollListener.apply(this.container);
    }
    
    boolean onTouch(final MotionEvent motionEvent) {
        // Returns the detector's verdict, which is true when one of the callbacks here returned
        // true for the gesture.
        return this.detector.onTouchEvent(motionEvent);
    }
    
    ChildTapDetector(final ViewGroup container) {
        super();
        this.container = container;
        this.detector = new GestureDetector(container.getContext(), this);
        // Registering this object as the double-tap listener is what routes onDoubleTap and
        // onSingleTapConfirmed here.
        this.detector.setOnDoubleTapListener(this);
    }
    
    void setSingleTapListener(final Function listener) {
        this.singleTapListener = listener;
    }
    
    void setDoubleTapListener(final Function listener) {
        this.doubleTapListener = listener;
    }
    
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
        if (this.singleTapListener != null) {
            final Pair child = this.findChildAt(motionEvent.getX(), motionEvent.getY());
            if (child != null) {
                return (boolean)this.singleTapListener.apply(child);
            }
        }
        return false;
    }
}
