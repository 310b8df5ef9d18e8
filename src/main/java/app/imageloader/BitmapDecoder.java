/*
 * Reads the image once for its bounds and picks a power-of-two sample size. It then decodes again,
 * subsampled, and scales the result to the exact or aspect-fitted target size. Each pass opens its
 * own stream from the resolver.
 */
package app.imageloader;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image from a content Uri at about the size asked for.
 */
public final class BitmapDecoder {

    private BitmapDecoder() {
    }

    /**
     * A width or height of -1 decodes at full size. Otherwise the image is subsampled and scaled to
     * fit width x height, keeping its aspect ratio when keepAspect is true.
     */
    public static Bitmap decodeFromUri(ContentResolver resolver, Uri uri, int width, int height,
            Bitmap.Config config, boolean keepAspect) throws FileNotFoundException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        if (width > 0 && height > 0) {
            // A bounds-only pass fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            decode(resolver, uri, options);
            options.inJustDecodeBounds = false;
            int sampleSize = 1;
            // Doubles the sample while a further halving still covers the target. For example,
            // 4000x3000 aimed at 500x500 stops at 4, decoding about 1000x750.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
        }
        Bitmap bitmap = decode(resolver, uri, options);
        // With no decoded bitmap or no target size, the bitmap is returned unscaled.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        int targetWidth = width;
        int targetHeight = height;
        if (keepAspect) {
            // The smaller ratio fits both sides, so 1000x750 into 500x500 gives 0.5 and 500x375.
            final float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            targetWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
            targetHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        }
        // Skips making a scaled copy when the size already matches.
        if (targetWidth == bitmap.getWidth() && targetHeight == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options)
            throws FileNotFoundException {
        final InputStream in = resolver.openInputStream(uri);
        // A null stream is reported as FileNotFoundException for the uri.
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
