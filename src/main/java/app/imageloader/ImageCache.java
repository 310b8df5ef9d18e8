/*
 * Gets and puts decoded drawables under string keys.
 */
package app.imageloader;

import android.graphics.drawable.BitmapDrawable;

/**
 * Decoded images by key.
 */
public interface ImageCache {
    BitmapDrawable get(String key);

    void put(String key, BitmapDrawable value);
}
