/*
 * Ties an animator to a view: detaching the view from its window pauses the animator. When the
 * animator ends, it removes the attach listener, so the view no longer holds it.
 */
package util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Ties an animator to a view: the animator pauses when the view leaves the window, until the
 * animator ends.
 */
public final class AnimatorAttacher {
    private AnimatorAttacher() {
    }

    public static void attach(@NonNull View view, @NonNull Animator animator) {
        final View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Reattaching does nothing, so a paused animator stays paused until something else
                // resumes it.
                animator.pause();
            }
        };
        view.addOnAttachStateChangeListener(listener);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.removeOnAttachStateChangeListener(listener);
            }
        });
    }
}
