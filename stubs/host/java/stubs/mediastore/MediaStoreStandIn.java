/*
 * Stand-in (host): the one entry point of the MediaStore and audio-device stand-ins, called by the
 * tests and the start command. install() registers MediaStoreProvider under the "media" authority,
 * fills it from a media folder through MediaScanner (default: the sample folder stubs/media/,
 * relative to the working directory, the repository root) and registers each file's duration with
 * Robolectric's media player (AudioDevice). The returned object finds the ids of the scanned items
 * and plays the user's part of a delete request.
 */
package stubs.mediastore;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public final class MediaStoreStandIn {
    public static final File DEFAULT_FOLDER = new File("stubs/media");

    private final Context context;
    private final MediaStoreProvider provider;

    private MediaStoreStandIn(Context context, MediaStoreProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    public static MediaStoreStandIn install(Context context) {
        return install(context, DEFAULT_FOLDER);
    }

    public static MediaStoreStandIn install(Context context, File folder) {
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("no media folder " + folder.getAbsolutePath());
        }
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class,
                MediaStore.AUTHORITY);
        // DATA holds absolute paths, as a device's media scanner writes them
        MediaScanner.scan(context.getContentResolver(), folder.getAbsoluteFile());
        AudioDevice.register(context);
        return new MediaStoreStandIn(context, provider);
    }

    public long trackId(String title) {
        return id(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", "title", title);
    }

    public long albumId(String album) {
        return id(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", "album", album);
    }

    public long artistId(String artist) {
        return id(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "_id", "artist", artist);
    }

    public long playlistId(String name) {
        return id(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", "name", name);
    }

    /** The bucket id of an image folder, by the folder's name. */
    public long bucketId(String folderName) {
        return id(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "bucket_id", "bucket_display_name", folderName);
    }

    /**
     * The user allows the delete request that the activity launched last (through
     * startIntentSenderForResult): the rows are deleted and the activity gets RESULT_OK.
     * Returns the number of rows deleted.
     */
    public int approveDeleteRequest(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        if (request == null) {
            throw new IllegalStateException("no delete request was launched");
        }
        int count = provider.approveDeleteRequest();
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        return count;
    }

    private long id(Uri collection, String idColumn, String column, String value) {
        try (Cursor cursor = context.getContentResolver().query(collection, new String[] {idColumn},
                column + "=?", new String[] {value}, null)) {
            if (!cursor.moveToFirst()) {
                throw new IllegalArgumentException("no " + column + " " + value + " in " + collection);
            }
            return cursor.getLong(0);
        }
    }
}
