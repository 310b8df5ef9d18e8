/*
 * Stand-in (host): the audio device. Robolectric's ShadowMediaPlayer plays nothing and knows no
 * durations; this tells it the duration of every audio file in the MediaStore stand-in (read from
 * the file by the media scanner) under each data source the app may hand the player: the file
 * path, its file:// URI and its content://media/external/audio/media/<id> URI.
 */
package stubs.mediastore;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class AudioDevice {
    private AudioDevice() {
    }

    public static void register(Context context) {
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(collection, new String[] {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION}, null, null, null)) {
            while (cursor.moveToNext()) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(cursor.getInt(2), 0);
                String path = cursor.getString(1);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(new File(path))), info);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                        ContentUris.withAppendedId(collection, cursor.getLong(0))), info);
            }
        }
    }
}
