/*
 * Loads album cover bitmaps for audio tracks on top of ImageWorker. A caller takes the single
 * shared Builder from obtainBuilder, sets its fields and calls submit, which copies them into a
 * fresh Request and hands it to loadImage or loadImageWithDefault; loadImageWithDefault also
 * stores the request as the view's tag. In processBitmap, a request with no positive key but with
 * a path gets its album id looked up in MediaStore. decodeAlbumArt then reads the cover from the
 * album-art content URI, using the size and bitmap config registered for the request's type.
 * Cached drawables are keyed by the request's toString text.
 */
package app.albumart;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;

import java.io.FileNotFoundException;

import app.drawable.CompatBitmapDrawable;
import app.imageloader.BitmapDecoder;
import app.imageloader.ImageCache;
import app.imageloader.ImageWorker;
import app.util.PlatformVersion;
import gesture.CursorChecks;
import gesture.Preconditions;

public class AlbumArtLoader extends ImageWorker {
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * Audio media query URI with a "limit" parameter of 1, so the album-id lookup asks the
     * provider for at most one row.
     */
    private static final Uri albumIdQueryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            .buildUpon().appendQueryParameter("limit", "1").build();
    /**
     * Only the album id column is projected, which is why queryAlbumId reads it with getLong(0).
     */
    private static final String[] albumIdColumns = new String[] {
            MediaStore.Audio.Media.ALBUM_ID
    };

    /**
     * Used for every ContentResolver access, both the album-id lookup and the cover decode.
     */
    private Context context;
    /**
     * One Builder per loader, created in the constructor and handed out again by every
     * obtainBuilder call.
     */
    private final Builder builder;
    /**
     * Maps request type 0, 1 or 2 to the Options used for decoding; the SparseArray is raw, so
     * lookups are cast to Options.
     */
    private SparseArray optionsByType;

    public AlbumArtLoader(Context context) {
        super(context);
        this.optionsByType = new SparseArray();
        // Type 0 is the Builder default: 256, RGB_565, aspect ratio not kept. setMiniKind picks
        // type 1 (512, RGB_565, kept) and setMicroKind picks type 2 (size -1, ARGB_8888, kept).
        this.optionsByType.append(0, new Options(256, Config.RGB_565, false));
        this.optionsByType.append(1, new Options(512, Config.RGB_565, true));
        this.optionsByType.append(2, new Options(-1, Config.ARGB_8888, true));
        this.builder = new Builder(this);
        this.context = context;
    }

    /**
     * Returns the album id of the audio row whose _data column equals audioPath. It returns -1
     * when the query gives no cursor or no row, and the cursor is closed in both cases.
     */
    private static long queryAlbumId(Context context, String audioPath) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(albumIdQueryUri, albumIdColumns, "_data = ?",
                new String[] {audioPath}, null);
        long result = cursor == null || !cursor.moveToFirst() ? -1 : cursor.getLong(0);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    @Override
    public void loadImageWithDefault(Object data, ImageView imageView, Bitmap defaultImage) {
        // Only a non-null data is type-checked, so a null request passes through to the superclass
        // unchanged.
        if (data != null) {
            Preconditions.checkArgument(data instanceof Request);
        }
        if (imageView != null) {
            // Stores the request on the view so it can be read back from the tag, as
            // setImageDrawable does.
            imageView.setTag(data);
        }
        super.loadImageWithDefault(data, imageView, defaultImage);
    }

    @Override
    public Bitmap processBitmap(Object data) {
        Preconditions.checkNotNull(data);
        Request request = (Request)data;
        // A key of 0 or -1 (the Builder default) means no album id yet; the path lookup writes the
        // found id, or -1, back into the request so decodeAlbumArt uses it.
        if (request.key <= 0 && !TextUtils.isEmpty(request.path)) {
            request.key = queryAlbumId(this.context, request.path);
        }
        return this.decodeAlbumArt(request);
    }

    @Override
    protected void setImageDrawable(ImageView card, Drawable requestProgress, boolean position) {
        final Request resultData = (Request)card.getTag();
        super.setImageDrawable(card, requestProgress, position);
    }

    /**
     * Returns the decoded cover, or null when the key is not positive or the provider has no file
     * for it. The result goes through the request's Transformation first if one is set.
     */
    public Bitmap decodeAlbumArt(Request request) {
        Preconditions.checkNotNull(request);
        Bitmap bitmap = null;
        if (request.key > 0) {
            Uri uri = ContentUris.withAppendedId(albumArtUri, request.key);
            if (uri != null) {
                ContentResolver resolver = this.context.getContentResolver();
                try {
                    // Assumes an Options entry exists for request.type; the constructor fills
                    // types 0 to 2 and putOptions accepts no others.
                    final Options opts = (Options)this.optionsByType.get(request.type);
                    bitmap = BitmapDecoder.decodeFromUri(resolver, uri, opts.size, opts.size, opts.config, opts.keepAspect);
                } catch (FileNotFoundException e) {
                    // no album art stored for this id
                }
            }
        }

        // The transformation also runs when decoding produced null, so it receives a null bitmap
        // and may return a substitute.
        if (request.callback != null) {
            bitmap = request.callback.transform(request, bitmap);
        }
        return bitmap;
    }

    /**
     * Returns null when the worker has no ImageCache or the cache has no entry under the request's
     * toString key.
     */
    public Bitmap getCachedBitmap(Request request) {
        ImageCache cache = this.getImageCache();
        if (cache == null) {
            return null;
        } else {
            // The key includes key, path, type and tag but not the callback, so requests differing
            // only in their Transformation share an entry.
            BitmapDrawable drawable = cache.get(request.toString());
            return drawable == null ? null : drawable.getBitmap();
        }
    }

    /**
     * Does nothing without an ImageCache. Otherwise it wraps the bitmap in a BitmapDrawable, or in
     * CompatBitmapDrawable when PlatformVersion.isNewerApi is false, and stores it under the
     * request's toString key.
     */
    public void putCachedBitmap(Request request, Bitmap bitmap) {
        ImageCache cache = this.getImageCache();
        if (cache != null) {
            BitmapDrawable drawable = PlatformVersion.isNewerApi()
                    ? new BitmapDrawable(getResources(), bitmap)
                    : new CompatBitmapDrawable(getResources(), bitmap);
            cache.put(request.toString(), drawable);
        }
    }

    /**
     * Rejects any type other than 0, 1 or 2 and replaces the Options for that type, which changes
     * every later decode of that type.
     */
    public void putOptions(int type, Options opts) {
        Preconditions.checkArgument(type == 0 || type == 1 || type == 2);
        this.optionsByType.put(type, opts);
    }

    /**
     * Returns the shared builder after clearing everything set on it before, so a request must be
     * submitted before the next obtainBuilder call.
     */
    public Builder obtainBuilder() {
        return this.builder.reset();
    }

    public void setOptions(int type, int size, Config bitmapConfig, boolean keepRatio) {
        Options opts = new Options(size, bitmapConfig, keepRatio);
        this.putOptions(type, opts);
    }

    /**
     * Post-processes each decoded cover; the returned bitmap becomes the result of decodeAlbumArt.
     */
    public interface Transformation {
        Bitmap transform(Request request, Bitmap bitmap);
    }

    public static class Builder {
        private AlbumArtLoader loader;
        private ImageView target;
        private long key = -1;
        private String path;
        private int type;
        private String tag;
        private Bitmap placeholder;
        private Transformation callback;

        /**
         * Restores the defaults: no target, key -1, no path, type 0, no tag, placeholder or
         * transformation.
         */
        private Builder reset() {
            this.target = null;
            this.key = -1;
            this.path = null;
            this.type = 0;
            this.tag = null;
            this.placeholder = null;
            this.callback = null;
            return this;
        }

        /**
         * Also clears path, so processBitmap does no MediaStore lookup when this key is not
         * positive.
         */
        public Builder setKey(long key) {
            this.key = key;
            this.path = null;
            return this;
        }

        private Builder(AlbumArtLoader loader) {
            this.loader = loader;
        }

        public Builder setMicroKind() {
            this.type = 2;
            return this;
        }

        public Builder setMiniKind() {
            this.type = 1;
            return this;
        }

        public Builder setTarget(ImageView view) {
            this.target = view;
            return this;
        }

        public Builder setPlaceholder(Bitmap bitmap) {
            this.placeholder = bitmap;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTransformation(Transformation cb) {
            this.callback = cb;
            return this;
        }

        /**
         * Copies the current fields into a new Request, so later changes to the builder don't
         * alter a request already submitted. With no placeholder it calls loadImage, otherwise
         * loadImageWithDefault.
         */
        public void submit() {
            Request request = new Request();
            request.key = this.key;
            request.path = this.path;
            request.type = this.type;
            request.tag = this.tag;
            request.callback = this.callback;
            if (this.placeholder == null) {
                this.loader.loadImage(request, this.target);
            } else {
                this.loader.loadImageWithDefault(request, this.target, this.placeholder);
            }
        }
    }

    /**
     * Describes one cover to load; equals and hashCode compare key, path, type and tag and leave
     * out the callback.
     */
    public static class Request {
        public long key = -1;
        public String path;
        public int type;
        public String tag;
        public Transformation callback;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Request)) {
                return false;
            } else if (o == this) {
                return true;
            } else {
                Request other = (Request)o;
                return this.key == other.key
                        && CursorChecks.equal(this.path, other.path)
                        && this.type == other.type
                        && CursorChecks.equal(this.tag, other.tag);
            }
        }

        @Override
        public int hashCode() {
            int result = 17;
            // Folds the 64-bit key into an int by XOR-ing its high and low halves.
            result = 31 * result + (int)(this.key ^ this.key >>> 32);
            result = 31 * result + (this.path == null ? 0 : this.path.hashCode());
            result = 31 * result + this.type;
            result = 31 * result + (this.tag == null ? 0 : this.tag.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Gives text such as Request[key=42, path=null, type=1, tag=null], which also serves
            // as the cache key.
            return this.getClass().getSimpleName()
                    + "[key=" + this.key
                    + ", path=" + this.path
                    + ", type=" + this.type
                    + ", tag=" + this.tag + "]";
        }
    }

    /**
     * Decode settings for BitmapDecoder.decodeFromUri: size is passed as both the width and the
     * height argument, together with the config and the keep-aspect flag.
     */
    public static class Options {
        public int size;
        public Config config;
        public boolean keepAspect;

        public Options(int size, Config config, boolean keepAspect) {
            this.size = size;
            this.config = config;
            this.keepAspect = keepAspect;
        }
    }
}
