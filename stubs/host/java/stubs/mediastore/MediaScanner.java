/*
 * Stand-in (host): the media scanner that fills the MediaStore stand-in from a folder, as Android's
 * scanner fills MediaStore. It walks the folder in name order and inserts through the provider:
 * WAV files as audio (tags and duration read by WavTags; music unless they sit in a Ringtones,
 * Notifications, Alarms or Podcasts folder), PNG/JPEG/GIF files as images, and .m3u files as
 * playlists of the audio files they list. Size, dates (file mtime) and DATA (the file's path) come
 * from the file system. The rows belong to no app (owner_package_name null).
 */
package stubs.mediastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MediaScanner {
    private static final Map<String, String> IMAGE_TYPES = Map.of("png", "image/png",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif");
    private static final List<String> NOT_MUSIC = Arrays.asList("ringtones", "notifications",
            "alarms", "podcasts");

    private MediaScanner() {
    }

    static void scan(ContentResolver resolver, File folder) {
        List<File> files = new ArrayList<>();
        walk(folder.getAbsoluteFile().toPath().normalize().toFile(), files);
        for (File file : files) {
            if (extension(file).equals("wav")) {
                scanAudio(resolver, file);
            }
        }
        for (File file : files) {
            String type = IMAGE_TYPES.get(extension(file));
            if (type != null) {
                ContentValues values = fileValues(file);
                values.put(MediaStore.Images.Media.MIME_TYPE, type);
                values.put(MediaStore.Images.Media.TITLE, baseName(file));
                values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
                // Image rows carry no WIDTH or HEIGHT here, while Android's scanner reads the
                // image dimensions when it scans the file.
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        for (File file : files) {
            if (extension(file).equals("m3u")) {
                scanPlaylist(resolver, file);
            }
        }
    }

    private static void scanAudio(ContentResolver resolver, File file) {
        WavTags tags;
        try {
            tags = WavTags.read(file);
        } catch (IOException e) {
            System.err.println("media scanner: skipped " + file + ": " + e.getMessage());
            return;
        }
        ContentValues values = fileValues(file);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        values.put(MediaStore.Audio.Media.TITLE, tags.info.get("INAM"));
        values.put(MediaStore.Audio.Media.ARTIST, tags.info.get("IART"));
        values.put(MediaStore.Audio.Media.ALBUM, tags.info.get("IPRD"));
        values.put(MediaStore.Audio.Media.TRACK, tags.number("ITRK"));
        values.put(MediaStore.Audio.Media.YEAR, tags.number("ICRD"));
        values.put(MediaStore.Audio.Media.DURATION, tags.durationMs);
        boolean music = true;
        for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
            music &= !NOT_MUSIC.contains(parent.getName().toLowerCase(Locale.ROOT));
        }
        // Any ancestor folder named ringtones, notifications, alarms or podcasts, in any letter
        // case, clears IS_MUSIC. This stub writes no other audio-type flag, unlike Android's
        // scanner, which also sets IS_RINGTONE, IS_NOTIFICATION, IS_ALARM or IS_PODCAST from such
        // folders.
        values.put(MediaStore.Audio.Media.IS_MUSIC, music ? 1 : 0);
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A playlist named after the file, with the listed audio files in their order. */
    private static void scanPlaylist(ContentResolver resolver, File file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("media scanner: skipped " + file + ": " + e.getMessage());
            return;
        }
        ContentValues playlist = fileValues(file);
        playlist.remove(MediaStore.MediaColumns.SIZE);
        playlist.remove(MediaStore.MediaColumns.DISPLAY_NAME);
        playlist.put(MediaStore.Audio.Playlists.NAME, baseName(file));
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri(
                MediaStore.VOLUME_EXTERNAL, ContentUris.parseId(uri));
        int order = 0;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String path = file.getParentFile().toPath().resolve(line.trim().replace('\\', '/'))
                    .normalize().toString();
            try (Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                    new String[] {path}, null)) {
                if (cursor.moveToFirst()) {
                    ContentValues member = new ContentValues(2);
                    member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, cursor.getLong(0));
                    member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++);
                    resolver.insert(members, member);
                }
            }
        }
    }

    private static ContentValues fileValues(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.putNull(MediaStore.MediaColumns.OWNER_PACKAGE_NAME);
        return values;
    }

    private static void walk(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                walk(child, files);
            } else {
                files.add(child);
            }
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String baseName(File file) {
        String name = file.getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }
}
