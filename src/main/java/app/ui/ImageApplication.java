/*
 * Sets up logging, screen helpers, app info and an album-art loader backed by a shared memory
 * bitmap cache. The loader gets three size slots worked out from the display's short edge, and
 * system memory warnings empty the cache. Static fields expose the loader and the application
 * instance to code that has no context.
 */
package app.ui;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import androidx.core.graphics.BitmapCompat;
import app.albumart.AlbumArtLoader;
import app.main.AppInfo;
import cache.MemoryBitmapCache;
import gesture.FormatUtils;
import logging.Logger;
import screen.ScreenUtils;
import app.media.LogTree;

public abstract class ImageApplication extends LifecycleApplication
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static Application application;
  private static AlbumArtLoader imageCache;
  private static MemoryBitmapCache memoryCache;

  /**
   * Each slot size comes from the display's short edge. Thumbnails use a fifth of it and gallery
   * images a third, each taken down to a power of two and then raised to a floor.
   */
  private static void initImageCache(final Context ctx) {
    imageCache = new AlbumArtLoader(ctx);
    // The floor is 5 * 1024 in the cache's own units; the log lines multiply size() by 1024 before
    // formatting it as a byte size.
    int cacheSize = MemoryBitmapCache.getMemoryCacheSize(0.1f);
    if (cacheSize < 5 * 1024) {
      cacheSize = 5 * 1024;
    }
    // The overrides only add debug logging around clear and put; storage itself stays with
    // MemoryBitmapCache.
    memoryCache = new MemoryBitmapCache(cacheSize) {
      @Override
      public void clear() {
        super.clear();
        Logger.debug("cache cleared: %s", FormatUtils.formatSize(size() * 1024, false));
      }

      @Override
      public void put(final String key, final BitmapDrawable value) {
        super.put(key, value);
        if (value != null) {
          final Bitmap bmp = value.getBitmap();
          if (bmp != null) {
            final int size = BitmapCompat.getAllocationByteCount(bmp);
            Logger.debug("cache bitmap(%s, %s, %s)", bmp.getWidth(), bmp.getHeight(), FormatUtils.formatSize(size, false));
            Logger.debug("cache size: %s", FormatUtils.formatSize(size() * 1024, false));
          }
        }
      }
    };
    imageCache.setMemoryCache(memoryCache);

    final Point displaySize = ScreenUtils.getDisplaySize(ctx);
    final float shortEdge = Math.min(displaySize.x, displaySize.y);
    // For a 1080 px short edge: 1080 / 5 = 216, plus 0.5 minus 1 gives 215.5, which casts to 215.
    // The highest one bit of 215 is 128, which is above the 96 floor.
    int thumbSize = Integer.highestOneBit((int) ((shortEdge / 5f) + 0.5f - 1));
    if (thumbSize < 96) {
      thumbSize = 96;
    }
    // For 1080 px: 1080 / 3 = 360, which gives 359 and then 256. For 720 px: 240 gives 239 and
    // then 128, which is raised to the 256 floor.
    int galleySize = Integer.highestOneBit((int) ((shortEdge / 3f) + 0.5f - 1));
    if (galleySize < 256) {
      galleySize = 256;
    }
    final int fullSize = -1;

    Logger.debug("display size: %s, %d", displaySize.x, displaySize.y);
    Logger.debug("thumb size: %s", thumbSize);
    Logger.debug("galley size: %s", galleySize);
    Logger.debug("full size: %s", fullSize);

    // slots 0, 1 and 2: thumbnail, gallery and full size
    imageCache.setOptions(0, thumbSize, Bitmap.Config.RGB_565, true);
    imageCache.setOptions(1, galleySize, Bitmap.Config.RGB_565, true);
    // Thumbnail and gallery use RGB_565, two bytes per pixel with no alpha; full size uses
    // ARGB_8888, four bytes per pixel.
    imageCache.setOptions(2, fullSize, Bitmap.Config.ARGB_8888, true);
    imageCache.setEnabled(true);
    imageCache.setQuality(75);
  }

  /**
   * Null until onCreate has run.
   */
  public static AlbumArtLoader getImageCache() {
    return imageCache;
  }

  @Override
  public void onCreate() {
    // Set before super.onCreate so getInstance already returns this application for the rest of
    // startup.
    application = this;

    super.onCreate();

    Logger.plant(new LogTree());

    ScreenUtils.init();

    AppInfo.init(this);

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.registerOnSharedPreferenceChangeListener(this);

    // Runs last, after the logger is planted, so its debug lines about display and slot sizes
    // reach the log tree.
    initImageCache(this);
  }

  @Override
  public void onLowMemory() {
    Logger.debug("onLowMemory");
    super.onLowMemory();
    memoryCache.clear();
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
    Logger.debug("Preference change: %s", key);
  }

  @Override
  public void onTerminate() {
    super.onTerminate();

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onTrimMemory(int level) {
    Logger.debug("onTrimMemory(%s)", level);
    super.onTrimMemory(level);
    // Each listed level empties the whole memory cache; any other value leaves it untouched.
    switch (level) {
      case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
      case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
      case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
      case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
        memoryCache.clear();
        break;
    }
  }

  public static Application getInstance() {
    return application;
  }
}
