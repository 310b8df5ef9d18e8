/*
 * A FrameLayout that reports horizontal flings over itself and its children to a SwipeListener.
 * Each touch event is first dispatched to the children as usual and then fed to a gesture
 * detector. The detector's result becomes the value returned to the parent.
 */
package com.valvotia.android.apps.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import gesture.CursorChecks;
import logging.Logger;

public class SwipeDetectorView extends FrameLayout {

    private SwipeListener swipeListener;

    private GestureDetectorCompat gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onDown(MotionEvent e) {
           Logger.d("onDown");
           // Returning true lets dispatchTouchEvent claim the down event, so the later events of
           // the gesture keep arriving and a fling can be recognised.
           return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Logger.d("onFling");
            if(CursorChecks.nonNull(swipeListener)) {
                float diffX = e2.getX() - e1.getX();

                // Both the horizontal distance and the horizontal speed must exceed 100. Example:
                // a 150 px move to the left at 800 px/s calls onSwipeLeft, while a 60 px move is
                // ignored.
                if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                    if (diffX > 0) {
                        return swipeListener.onSwipeRight();
                    }
                    return swipeListener.onSwipeLeft();
                }
            }

            return false;
        }
    };

    public SwipeDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initGestureDetector(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The result of the children's handling is discarded; the gesture detector's result is
        // returned instead.
        super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Logger.d("onTouchEvent");
        return super.onTouchEvent(ev);
    }

    private void initGestureDetector(Context context) {
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
    }

    public void setOnSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    /**
     * Each method returns whether the swipe was handled, and that value becomes the result of
     * onFling.
     */
    public interface SwipeListener {
        boolean onSwipeRight();
        boolean onSwipeLeft();
    }
}
