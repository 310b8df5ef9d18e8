package util;

import android.view.View;

import androidx.annotation.NonNull;

import function.Callback;

/**
 * The size of a laid-out view, handed over once the view has one.
 */
public final class LayoutCallback {
    private final int width;
    private final int height;

    private LayoutCallback(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Calls back at once when the view already has a size, else after the first layout that gives
     * it one.
     */
    public static void whenLaidOut(@NonNull View view, @NonNull Callback<LayoutCallback> callback) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            callback.onResult(new LayoutCallback(view.getWidth(), view.getHeight()));
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v.getWidth() > 0 && v.getHeight() > 0) {
                    v.removeOnLayoutChangeListener(this);
                    callback.onResult(new LayoutCallback(v.getWidth(), v.getHeight()));
                }
            }
        });
    }
}
