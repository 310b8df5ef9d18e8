/*
 * FrameLayout that passes every touch event to a gesture detector after normal dispatch and
 * reports horizontal flings to a SwipeListener. Children still receive the touches first, and the
 * detector's result becomes this view's dispatch result.
 */
package jp.welmerex.ValvoTia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import timber.log.Timber;

/**
 *  スワイプ可能な{@link FrameLayout}の拡張クラス
 */
public class SwipeDetectorView extends FrameLayout {
	private GestureDetectorCompat                                     gestureDetector;
	private GestureDetector.SimpleOnGestureListener gestureListener;
	private SwipeListener                           swipeListener;
	
	{
		gestureListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(final MotionEvent e) {
				Timber.d("onDown");
				// Returning true keeps the detector tracking the gesture, so it can later report
				// the fling.
				return true;
			}
			
			@Override
			public boolean onFling(final MotionEvent downEvent, final MotionEvent upEvent, final float xSpeed, final float ySpeed) {
				Timber.d("onFling");
				// Swipes are reported only when the gesture.CursorChecks.nonNull check on
				// swipeListener passes; otherwise the fling is not consumed.
				if (gesture.CursorChecks.nonNull(swipeListener)) {
					float x = upEvent.getX() - downEvent.getX();
					// x方向100px以上、x方向の速度100/s以上で動作
					if (Math.abs(x) > 100 && Math.abs(xSpeed) > 100) {
						// The sign of the x distance picks the direction. A distance of -150 at
						// speed 300 calls onSwipeLeft, and the listener's answer becomes the fling
						// result.
						if (x > 0) {
							return swipeListener.onSwipeRight();
						} else {
							return swipeListener.onSwipeLeft();
						}
					}
				}
				return false;
			}
		};
	}
	
	public SwipeDetectorView(final Context context) {
		super(context);
		init(context);
	}
	
	public SwipeDetectorView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SwipeDetectorView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// The children's dispatch result is discarded; only the detector's result decides whether
		// the event counts as handled.
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		Timber.d("onTouchEvent");
		return super.onTouchEvent(event);
	}
	
	public void setOnSwipeListener(final SwipeListener listener) {
		swipeListener = listener;
	}
	
	private void init(final Context context) {
		// Created here because gestureListener is built by the instance initializer, which has
		// already run by the time init is called.
		gestureDetector = new GestureDetectorCompat(context, gestureListener);
	}
	
	/**
	 *  スワイプ時のリスナー
	 */
	public interface SwipeListener {
		/**
		 *  右方向へのスワイプ動作時のコールバックメソッド
		 *
		 * @return イベントを消費した場合は<code>true</code>
		 */
		boolean onSwipeRight();
		
		/**
		 *  左方向へのスワイプ動作時のコールバックメソッド
		 *
		 * @return イベントを消費した場合は<code>true</code>
		 */
		boolean onSwipeLeft();
	}
}
