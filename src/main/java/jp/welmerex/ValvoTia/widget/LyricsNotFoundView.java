/*
 * Dismissable notice with three action buttons and a close button. Every button hides the view,
 * and the three action buttons first notify the NotFoundListener if one is set. Becoming visible
 * starts a timed hide through a handler message, and a touch that reaches onInterceptTouchEvent
 * cancels it. The handler holds the view only weakly, so a queued message does not keep a
 * discarded view alive.
 */
package jp.welmerex.ValvoTia.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import common.core.base.app.util.CursorUtils;

import java.lang.ref.WeakReference;

import jp.welmerex.ValvoTia.R;

public class LyricsNotFoundView extends FrameLayout {
  private NotFoundListener listener;

  /**
   * A field initializer runs before any constructor body. The no-argument Handler constructor
   * binds to the looper of the thread that builds the view.
   */
  private Handler handler = new WeakHandler(this);

  public LyricsNotFoundView(Context context) {
    super(context);
    setUpViews(context);
  }

  public LyricsNotFoundView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setUpViews(context);
  }

  public LyricsNotFoundView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setUpViews(context);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public LyricsNotFoundView(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    setUpViews(context);
  }

  private void setUpViews(Context context) {
    LayoutInflater.from(context).inflate(R.layout.widget_lyrics_not_found, this, true);

    findViewById(android.R.id.button1).setOnClickListener(v -> {
      if (CursorUtils.isNotNull(listener)) {
        listener.onButton1Click();
      }
      // Hiding the view after the callback also runs onVisibilityChanged, which drops any pending
      // auto-hide message.
      setVisibility(GONE);
    });
    findViewById(android.R.id.button2).setOnClickListener(v -> {
      if (CursorUtils.isNotNull(listener)) {
        listener.onButton2Click();
      }
      setVisibility(GONE);
    });
    findViewById(android.R.id.button3).setOnClickListener(v -> {
      if (CursorUtils.isNotNull(listener)) {
        listener.onButton3Click();
      }
      setVisibility(GONE);
    });
    findViewById(android.R.id.closeButton).setOnClickListener(v -> {
      setVisibility(GONE);
    });
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    // A cancelled timer is not restarted until the view becomes visible again, so one touch keeps
    // the notice up until a button is pressed.
    handler.removeMessages(0);
    return super.onInterceptTouchEvent(ev);
  }

  @Override protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Hide automatically after 5 seconds unless touched
    if (visibility == VISIBLE) {
      // Message code 0 is the only code used. It is the same code that removeMessages clears, so
      // there is at most one pending hide that matters.
      handler.sendEmptyMessageDelayed(0, 5000);
    } else {
      handler.removeMessages(0);
    }
  }

  public void setListener(NotFoundListener listener) {
    this.listener = listener;
  }

  private static class WeakHandler extends Handler {
    private final WeakReference<LyricsNotFoundView> viewRef;

    WeakHandler(LyricsNotFoundView view) {
      viewRef = new WeakReference<>(view);
    }

    /**
     * If the view has already been garbage-collected, the message is dropped without effect.
     */
    @Override public void handleMessage(Message msg) {
      LyricsNotFoundView view = viewRef.get();
      if (CursorUtils.isNotNull(view)) {
        view.setVisibility(View.GONE);
      }
    }
  }

  public interface NotFoundListener {
    void onButton1Click();
    void onButton2Click();
    void onButton3Click();
  }
}
