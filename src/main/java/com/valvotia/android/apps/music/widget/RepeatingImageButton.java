/*
 * Turns a held press into a series of timed callbacks. performLongClick posts a Runnable that
 * reports and then re-posts itself every interval while the view stays pressed. A release, by
 * touch up, touch cancel or a confirm key, removes the Runnable and sends a final -1 report.
 * repeatStart works as the flag that repeats are running, so a release without a long click before
 * it reports nothing.
 */
package com.valvotia.android.apps.music.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button that, once held long enough for a long click, calls its RepeatListener every
 * interval while it stays pressed: count 0 first, then 1, 2 and so on, and -1 once on release. A
 * short press stays a plain click.
 */
public class RepeatingImageButton extends AppCompatImageButton {

    public interface RepeatListener {
        /** duration: ms since the repeats began; repeatCount: -1 for the release. */
        void onRepeat(View view, long duration, int repeatCount);
    }

    private RepeatListener repeatListener;
    /**
     * Stays at 500 ms unless setRepeatListener sets another interval.
     */
    private long interval = 500;
    private long repeatStart;
    private int repeatCount;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            repeat(false);
            // Re-posting stops once the view is no longer pressed, even before the release handler
            // runs.
            if (isPressed()) {
                postDelayed(this, interval);
            }
        }
    };

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener listener, long intervalMs) {
        repeatListener = listener;
        interval = intervalMs;
    }

    @Override
    public boolean performLongClick() {
        // Example: with a 500 ms interval and the button held 1.2 s past the long click, the
        // listener gets counts 0, 1 and 2 at about 0, 500 and 1000 ms, then -1.
        repeatStart = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        // Returning true reports the long click as handled.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // repeatStart is 0 unless a long click started repeats, so a plain tap goes straight to
        // the superclass.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && repeatStart != 0) {
            removeCallbacks(repeater);
            repeat(true);
            repeatStart = 0;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean confirmKey = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SPACE;
        if (confirmKey && repeatStart != 0) {
            removeCallbacks(repeater);
            repeat(true);
            repeatStart = 0;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void repeat(boolean released) {
        if (repeatListener != null) {
            // repeatCount++ hands out the current count and then steps it; the release passes -1
            // and leaves the count unchanged.
            repeatListener.onRepeat(this, SystemClock.elapsedRealtime() - repeatStart, released ? -1 : repeatCount++);
        }
    }
}
