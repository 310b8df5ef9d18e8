package app.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cache.MemoryBitmapCache;

/**
 * Loads images into ImageViews: from the memory cache at once, else decoded by processBitmap() on
 * a background thread and set on the main thread if the view still shows the same data (its tag).
 */
public abstract class ImageWorker {

    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    private final Resources resources;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MemoryBitmapCache memoryCache;
    private boolean enabled;
    private int quality = 100;

    protected ImageWorker(Context context) {
        this.resources = context.getResources();
    }

    /** Decodes the image for data; runs on a background thread. */
    public abstract Bitmap processBitmap(Object data);

    public void loadImage(Object data, ImageView imageView) {
        loadImageWithDefault(data, imageView, null);
    }

    /**
     * Shows defaultImage until the image is decoded. With no data, or while disabled, only the
     * default is shown.
     */
    public void loadImageWithDefault(final Object data, final ImageView imageView, Bitmap defaultImage) {
        if (imageView == null) {
            return;
        }
        final String key = String.valueOf(data);
        final BitmapDrawable cached = (data == null || memoryCache == null) ? null : memoryCache.get(key);
        if (cached != null) {
            setImageDrawable(imageView, cached, false);
            return;
        }
        imageView.setImageBitmap(defaultImage);
        if (data == null || !enabled) {
            return;
        }
        executor.execute(() -> {
            final Bitmap bitmap = processBitmap(data);
            if (bitmap == null) {
                return;
            }
            final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            if (memoryCache != null) {
                memoryCache.put(key, drawable);
            }
            mainHandler.post(() -> {
                if (imageView.getTag() == data) {
                    setImageDrawable(imageView, drawable, true);
                }
            });
        });
    }

    /** fadeIn: the image was just decoded, not taken from the cache. */
    protected void setImageDrawable(ImageView imageView, Drawable drawable, boolean fadeIn) {
        imageView.setImageDrawable(drawable);
        if (fadeIn) {
            imageView.setAlpha(0f);
            imageView.animate().alpha(1f).setDuration(200).start();
        }
    }

    public ImageCache getImageCache() {
        return memoryCache;
    }

    public void setMemoryCache(MemoryBitmapCache memoryCache) {
        this.memoryCache = memoryCache;
    }

    public Resources getResources() {
        return resources;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * JPEG quality (0-100) for images the loader would write out. It keeps images in memory only,
     * so nothing reads the value yet.
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }
}
