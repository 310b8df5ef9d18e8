/*
 * Shows a bar with three action buttons and a close button. It hides itself when any button is
 * pressed, or five seconds after becoming visible. The auto-hide is one delayed message with what
 * 0, on a handler that holds the view weakly. Becoming visible schedules it; hiding, or any touch
 * passing through the bar, cancels it. Each action button calls its NotFoundListener method, if
 * one is set, and then hides the bar.
 */
package com.valvotia.android.apps.music.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import jp.welmerex.ValvoTia.R;

import gesture.CursorChecks;

/**
 * 歌詞が見つからない時に表示するバー。
 */
public class LyricsNotFoundView extends FrameLayout {

    private Handler handler = new NotFoundViewHandler(this);
    private static class NotFoundViewHandler extends Handler {

        /**
         * The reference is weak, so a pending message does not keep a removed view alive. Because
         * the type is raw, handleMessage needs a cast.
         */
        private final WeakReference viewRef;

        NotFoundViewHandler(LyricsNotFoundView view) {
            this.viewRef = new WeakReference<LyricsNotFoundView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            LyricsNotFoundView view = (LyricsNotFoundView) viewRef.get();
            // The view may already be collected, in which case the message does nothing.
            if (CursorChecks.isNotNull(view)) {
                view.setVisibility(GONE);
            }
        }
    }

    public LyricsNotFoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private NotFoundListener listener;

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_lyrics_not_found, this, true);

        findViewById(android.R.id.button1).setOnClickListener(v -> this.onFirstButtonClick(v));
        findViewById(android.R.id.button2).setOnClickListener(v -> this.onSecondButtonClick(v));
        findViewById(android.R.id.button3).setOnClickListener(v -> this.onThirdButtonClick(v));
        findViewById(android.R.id.closeButton).setOnClickListener(v -> this.onCloseClick(v));
    }

    private void onFirstButtonClick(View v) {
        if (CursorChecks.isNotNull(listener)) {
            listener.onFirstAction();
        }

        // Hides even without a listener, so the bar closes on every press.
        setVisibility(GONE);
    }

    private void onSecondButtonClick(View v) {
        if (CursorChecks.isNotNull(listener)) {
            listener.onSecondAction();
        }

        setVisibility(GONE);
    }

    private void onThirdButtonClick(View v) {
        if (CursorChecks.isNotNull(listener)) {
            listener.onThirdAction();
        }

        setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Cancels the auto-hide without rescheduling it, so after a touch the bar stays until a
        // button is pressed or it is shown again.
        handler.removeMessages(0);
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onVisibilityChanged(@androidx.annotation.NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // This also fires when an ancestor's visibility changes. Becoming VISIBLE schedules the
        // hide 5000 ms later; any other value drops the pending message.
        if (visibility == VISIBLE) {
            handler.sendEmptyMessageDelayed(0, 5000/*5s*/);
        }
        else {
            handler.removeMessages(0);
        }
    }

    private void onCloseClick(View v) {
        setVisibility(GONE);
    }

    public void setListener(NotFoundListener listener) {
        this.listener = listener;
    }

    public interface NotFoundListener {

        void onFirstAction();

        void onSecondAction();

        void onThirdAction();
    }
}
