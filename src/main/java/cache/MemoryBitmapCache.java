package cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import androidx.core.graphics.BitmapCompat;
import app.imageloader.ImageCache;

/**
 * Keeps decoded bitmaps in memory, least recently used first out. Sizes are counted in kilobytes.
 */
public class MemoryBitmapCache implements ImageCache {

    private final LruCache<String, BitmapDrawable> cache;

    public MemoryBitmapCache(int maxSizeKb) {
        cache = new LruCache<String, BitmapDrawable>(maxSizeKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                final Bitmap bitmap = value.getBitmap();
                final int kb = bitmap == null ? 0 : BitmapCompat.getAllocationByteCount(bitmap) / 1024;
                return Math.max(kb, 1);
            }
        };
    }

    /** The given share of the VM's maximum heap, in kilobytes. */
    public static int getMemoryCacheSize(float percent) {
        return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }

    @Override
    public BitmapDrawable get(String key) {
        return key == null ? null : cache.get(key);
    }

    /** A null key or value is not stored. */
    @Override
    public void put(String key, BitmapDrawable value) {
        if (key != null && value != null) {
            cache.put(key, value);
        }
    }

    public void clear() {
        cache.evictAll();
    }

    public int size() {
        return cache.size();
    }
}
