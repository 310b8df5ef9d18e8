/*
 * Stand-in (host): Android's media provider (MediaStore, authority "media"), which Robolectric
 * lacks. A small SQLite-backed ContentProvider, one in-memory database per volume ("internal", and
 * "external" for every other volume name), with the URIs and columns the app reads and writes:
 *
 *   <volume>/audio/media[/#]          table audio
 *   <volume>/audio/albums[/#]         view albums, derived from the music rows of audio
 *   <volume>/audio/artists[/#]        view artists, derived from the music rows of audio
 *   <volume>/audio/artists/#/albums   view artist_albums (albums plus numsongs_by_artist)
 *   <volume>/audio/playlists[/#]      table audio_playlists
 *   <volume>/audio/playlists/#/members[/#]   view audio_playlists_members (audio columns + member
 *                                     _id, audio_id, playlist_id, play_order); writes go to
 *                                     audio_playlists_map; update of members/<from>?move=true
 *                                     with play_order=<to> moves a member (Members.moveItem)
 *   <volume>/audio/albumart/#         openFile only: the cover image found in the album's folder
 *   <volume>/images/media[/#]         table images (bucket_id = hash of the lower-cased folder path)
 *   <volume>/images/thumbnails        table thumbnails, kept empty (no thumbnail was made yet)
 *
 * Queries take the caller's projection, selection, arguments and sort order, and a "limit" URI
 * parameter ("count" or "offset,count") or the QUERY_ARG_LIMIT / QUERY_ARG_OFFSET bundle keys.
 * Inserts derive the keys (MediaStore.Audio.keyFor), album and artist ids and default tags, and the
 * owner package (the caller's, unless the values give one, as the scanner does with null). As on
 * Android 11 and later, a plain update or delete of audio, image or playlist rows touches only the
 * caller's own rows; others need the user's consent through MediaStore.createDeleteRequest, which
 * approveDeleteRequest() grants. Deleting audio removes it from playlists. Every change notifies
 * the changed URI and the collections that depend on it.
 */
package stubs.mediastore;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

public class MediaStoreProvider extends ContentProvider {
    /** The action of the consent screen that the delete request's PendingIntent opens. */
    public static final String ACTION_CONFIRM_DELETE = "stubs.mediastore.action.CONFIRM_DELETE";

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5,
            ARTIST_ID = 6, ARTIST_ALBUMS = 7, PLAYLISTS = 8, PLAYLIST_ID = 9, MEMBERS = 10,
            MEMBER_ID = 11, ALBUM_ART = 12, IMAGES = 13, IMAGE_ID = 14, THUMBNAILS = 15;
    private static final String[] PATHS = {null, "audio/media", "audio/media/#", "audio/albums",
            "audio/albums/#", "audio/artists", "audio/artists/#", "audio/artists/#/albums",
            "audio/playlists", "audio/playlists/#", "audio/playlists/#/members",
            "audio/playlists/#/members/#", "audio/albumart/#", "images/media", "images/media/#",
            "images/thumbnails"};
    /** Read and write tables by match; null where the URI can't be queried or written. */
    private static final String[] READ_TABLES = {null, "audio", "audio", "albums", "albums",
            "artists", "artists", "artist_albums", "audio_playlists", "audio_playlists",
            "audio_playlists_members", "audio_playlists_members", null, "images", "images", "thumbnails"};
    private static final String[] WRITE_TABLES = {null, "audio", "audio", null, null, null, null,
            null, "audio_playlists", "audio_playlists", "audio_playlists_map", "audio_playlists_map",
            null, "images", "images", null};
    /** The condition that the numeric segments of the URI fill, in order. */
    private static final String[] ID_WHERE = {null, null, "_id=?", null, "_id=?", null, "_id=?",
            "track_artist_id=?", null, "_id=?", "playlist_id=?", "playlist_id=? AND _id=?", null,
            null, "_id=?", null};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int match = 1; match < PATHS.length; match++) {
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + PATHS[match], match);
        }
    }

    private static final String AUDIO_COLUMNS = "_data TEXT UNIQUE, _display_name TEXT, "
            + "_size INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER, "
            + "owner_package_name TEXT, title TEXT, title_key TEXT, artist TEXT, artist_key TEXT, "
            + "artist_id INTEGER, album TEXT, album_key TEXT, album_id INTEGER, composer TEXT, "
            + "track INTEGER, year INTEGER, duration INTEGER, is_music INTEGER NOT NULL DEFAULT 0";
    private static final String[] SCHEMA = {
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + AUDIO_COLUMNS + ")",
        "CREATE TABLE album_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, folder TEXT, "
            + "artist TEXT, artist_id INTEGER, artist_key TEXT, album_art TEXT)",
        "CREATE TABLE artist_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT)",
        "CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, name TEXT, "
            + "date_added INTEGER, date_modified INTEGER, owner_package_name TEXT)",
        "CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
        "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
            + "_display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER, "
            + "date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT, "
            + "owner_package_name TEXT)",
        "CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER, "
            + "kind INTEGER, width INTEGER, height INTEGER)",
        "CREATE VIEW albums AS SELECT i._id AS _id, i._id AS album_id, a.album AS album, "
            + "a.album_key AS album_key, i.artist AS artist, i.artist_id AS artist_id, "
            + "i.artist_key AS artist_key, COUNT(*) AS numsongs, MIN(a.year) AS minyear, "
            + "MAX(a.year) AS maxyear, MIN(a.year) AS first_year, MAX(a.year) AS last_year, "
            + "i.album_art AS album_art FROM audio a JOIN album_info i ON i._id = a.album_id "
            + "WHERE a.is_music = 1 GROUP BY i._id",
        "CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist, artist_key, "
            + "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks "
            + "FROM audio WHERE is_music = 1 GROUP BY artist_id",
        "CREATE VIEW artist_albums AS SELECT b.*, a.artist_id AS track_artist_id, "
            + "COUNT(*) AS numsongs_by_artist FROM audio a JOIN albums b ON b._id = a.album_id "
            + "WHERE a.is_music = 1 GROUP BY a.artist_id, a.album_id",
        "CREATE VIEW audio_playlists_members AS SELECT "
            + Arrays.stream(AUDIO_COLUMNS.split(", ")).map(c -> "a." + c.split(" ")[0] + ", ")
                    .collect(Collectors.joining())
            + "m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id, "
            + "m.play_order AS play_order FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id",
        "CREATE TRIGGER audio_delete AFTER DELETE ON audio BEGIN "
            + "DELETE FROM audio_playlists_map WHERE audio_id = old._id; END",
        "CREATE TRIGGER playlist_delete AFTER DELETE ON audio_playlists BEGIN "
            + "DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END",
    };
    /** File names that the media scanner takes as an album's cover, lower-cased. */
    private static final List<String> COVER_NAMES = Arrays.asList("cover.jpg", "cover.png",
            "folder.jpg", "folder.png", "albumart.jpg");

    private SQLiteDatabase internal;
    private SQLiteDatabase external;
    private final List<Uri> pendingDelete = new ArrayList<>();

    @Override
    public boolean onCreate() {
        // Both databases live only in memory, so every row is lost when the provider goes away,
        // unlike Android's media provider, which keeps its databases on disk across restarts.
        internal = SQLiteDatabase.create(null);
        external = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            internal.execSQL(sql);
            external.execSQL(sql);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder,
                uri.getQueryParameter("limit"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        if (args == null) {
            return query(uri, projection, null, null, null);
        }
        int limit = args.getInt(ContentResolver.QUERY_ARG_LIMIT, -1);
        return query(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                limit < 0 ? uri.getQueryParameter("limit")
                        : args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0) + "," + limit);
    }

    private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, String limit) {
        int match = match(uri);
        Where where = new Where().and(ID_WHERE[match], ids(uri)).and(selection, selectionArgs);
        Cursor cursor = db(uri).query(table(READ_TABLES, match, uri), projection, where.sql,
                where.args, null, null, sortOrder, limit);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        // Collection URIs get null here, where Android's media provider answers with a directory
        // MIME type such as vnd.android.cursor.dir/audio; only single audio or image rows return a
        // type, taken from the row's own mime_type column.
        if (match != AUDIO_ID && match != IMAGE_ID) {
            return null;
        }
        try (Cursor cursor = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        SQLiteDatabase db = db(uri);
        ContentValues values = new ContentValues(initialValues);
        if (match == MEMBERS) {
            values.put("playlist_id", ids(uri)[0]);
        } else {
            long now = System.currentTimeMillis() / 1000;
            putIfAbsent(values, "date_added", now);
            putIfAbsent(values, "date_modified", now);
            if (!values.containsKey("owner_package_name")) {
                values.put("owner_package_name", caller());
            }
        }
        if (match == AUDIO) {
            deriveAudio(db, values);
        } else if (match == IMAGES) {
            File folder = new File(values.getAsString("_data")).getAbsoluteFile().getParentFile();
            values.put("bucket_id", folder.getPath().toLowerCase(Locale.ROOT).hashCode());
            values.put("bucket_display_name", folder.getName());
        } else if (match != PLAYLISTS && match != MEMBERS) {
            throw new UnsupportedOperationException("insert " + uri);
        }
        long id = db.insertOrThrow(table(WRITE_TABLES, match, uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == MEMBER_ID && uri.getBooleanQueryParameter("move", false)) {
            return move(uri, initialValues.getAsInteger("play_order"));
        }
        ContentValues values = new ContentValues(initialValues);
        if (match == AUDIO || match == AUDIO_ID) {
            putKeys(values);
        } else if (match == PLAYLISTS || match == PLAYLIST_ID) {
            values.put("date_modified", System.currentTimeMillis() / 1000);
        }
        Where where = restrict(match, new Where().and(ID_WHERE[match], ids(uri))
                .and(selection, selectionArgs));
        int count = db(uri).update(table(WRITE_TABLES, match, uri), values, where.sql, where.args);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        Where where = restrict(match, new Where().and(ID_WHERE[match], ids(uri))
                .and(selection, selectionArgs));
        int count = db(uri).delete(table(WRITE_TABLES, match, uri), where.sql, where.args);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * MediaStore.createDeleteRequest: answers with a PendingIntent for the user's consent; the
     * rows are deleted when approveDeleteRequest() grants it.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method)) {
            // Any other method goes to ContentProvider.call and gets null here, including the ones
            // behind MediaStore.createWriteRequest, createTrashRequest and createFavoriteRequest,
            // which Android answers with a PendingIntent for the user's consent.
            return super.call(method, arg, extras);
        }
        ClipData clip = extras.getParcelable(MediaStore.EXTRA_CLIP_DATA, ClipData.class);
        synchronized (pendingDelete) {
            pendingDelete.clear();
            for (int i = 0; i < clip.getItemCount(); i++) {
                pendingDelete.add(clip.getItemAt(i).getUri());
            }
        }
        Intent consent = new Intent(ACTION_CONFIRM_DELETE);
        consent.setClipData(clip);
        Bundle result = new Bundle();
        result.putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(getContext(), 0,
                consent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    /** The user allows the last delete request: its rows are deleted. Returns their count. */
    int approveDeleteRequest() {
        int count = 0;
        synchronized (pendingDelete) {
            for (Uri uri : pendingDelete) {
                int match = match(uri);
                Where where = new Where().and(ID_WHERE[match], ids(uri));
                count += db(uri).delete(table(WRITE_TABLES, match, uri), where.sql, where.args);
                notifyChange(uri);
            }
            pendingDelete.clear();
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = match(uri);
        String table = match == ALBUM_ART ? "album_info" : match == AUDIO_ID ? "audio"
                : match == IMAGE_ID ? "images" : null;
        String path = null;
        if (table != null) {
            try (Cursor cursor = db(uri).query(table, new String[] {match == ALBUM_ART
                    ? "album_art" : "_data"}, "_id=?", ids(uri), null, null, null)) {
                path = cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
        if (path == null) {
            throw new FileNotFoundException("no file for " + uri);
        }
        // The file at the row's path opens in whatever mode the caller asks, with no check of
        // ownership or write access, unlike Android, which refuses a writing mode on media the
        // caller may not change.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** Moves the member at position "from" (the URI's last segment) to position "to". */
    private int move(Uri uri, int to) {
        String[] ids = ids(uri);
        SQLiteDatabase db = db(uri);
        List<Long> members = new ArrayList<>();
        try (Cursor cursor = db.query("audio_playlists_map", new String[] {"_id"}, "playlist_id=?",
                new String[] {ids[0]}, null, null, "play_order, _id")) {
            while (cursor.moveToNext()) {
                members.add(cursor.getLong(0));
            }
        }
        int from = Integer.parseInt(ids[1]);
        if (from < 0 || from >= members.size() || to < 0 || to >= members.size()) {
            return 0;
        }
        members.add(to, members.remove(from));
        db.beginTransaction();
        try {
            for (int i = 0; i < members.size(); i++) {
                ContentValues values = new ContentValues(1);
                values.put("play_order", i);
                db.update("audio_playlists_map", values, "_id=?",
                        new String[] {String.valueOf(members.get(i))});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return 1;
    }

    /** Default tags, sort keys, and the album and artist the new audio row belongs to. */
    private void deriveAudio(SQLiteDatabase db, ContentValues values) {
        File file = new File(Objects.toString(values.getAsString("_data"), ""));
        String name = file.getName();
        putIfAbsent(values, "_display_name", name);
        putIfAbsent(values, "title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        putIfAbsent(values, "artist", MediaStore.UNKNOWN_STRING);
        String folder = Objects.toString(file.getParent(), "");
        putIfAbsent(values, "album", new File(folder).getName());
        putKeys(values);

        ContentValues artist = new ContentValues();
        artist.put("artist", values.getAsString("artist"));
        long artistId = rowId(db, "artist_info", artist, "artist=?", values.getAsString("artist"));
        values.put("artist_id", artistId);

        ContentValues album = new ContentValues();
        album.put("album", values.getAsString("album"));
        album.put("folder", folder);
        album.put("artist", values.getAsString("artist"));
        album.put("artist_id", artistId);
        album.put("artist_key", values.getAsString("artist_key"));
        String[] names = new File(folder).list();
        for (String cover : names == null ? new String[0] : names) {
            if (COVER_NAMES.contains(cover.toLowerCase(Locale.ROOT))) {
                album.put("album_art", new File(folder, cover).getPath());
            }
        }
        values.put("album_id", rowId(db, "album_info", album, "album=? AND folder=?",
                values.getAsString("album"), folder));
    }

    /** The id of the row that the condition finds, or of the values inserted when none. */
    private static long rowId(SQLiteDatabase db, String table, ContentValues values, String where,
            String... args) {
        try (Cursor cursor = db.query(table, new String[] {"_id"}, where, args, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return db.insertOrThrow(table, null, values);
    }

    private static void putKeys(ContentValues values) {
        for (String column : new String[] {"title", "artist", "album"}) {
            if (values.containsKey(column)) {
                values.put(column + "_key", MediaStore.Audio.keyFor(values.getAsString(column)));
            }
        }
    }

    private static void putIfAbsent(ContentValues values, String column, Object value) {
        if (values.get(column) == null) {
            values.put(column, value == null ? null : value.toString());
        }
    }

    /** Android 11 and later: a plain update or delete reaches only the caller's own media. */
    private Where restrict(int match, Where where) {
        boolean owned = match == AUDIO || match == AUDIO_ID || match == PLAYLISTS
                || match == PLAYLIST_ID || match == IMAGES || match == IMAGE_ID;
        // A row of another package addressed by its own id is left as it is here, and the count
        // comes back 0, while Android throws a RecoverableSecurityException for such a single
        // item.
        return owned && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? where.and("owner_package_name=?", caller()) : where;
    }

    private String caller() {
        String caller = getCallingPackage();
        return caller != null ? caller : getContext().getPackageName();
    }

    /** The changed URI, and every collection whose rows follow from it. */
    private void notifyChange(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        String volume = uri.getPathSegments().get(0);
        Uri root = MediaStore.AUTHORITY_URI.buildUpon().appendPath(volume).build();
        List<Uri> uris = new ArrayList<>();
        uris.add(uri);
        if (uri.getPathSegments().get(1).equals("images")) {
            uris.add(MediaStore.Images.Media.getContentUri(volume));
        } else {
            for (String path : new String[] {"audio/media", "audio/albums", "audio/artists",
                    "audio/playlists"}) {
                uris.add(Uri.withAppendedPath(root, path));
            }
            try (Cursor cursor = db(uri).query("audio_playlists", new String[] {"_id"}, null,
                    null, null, null, null)) {
                while (cursor.moveToNext()) {
                    uris.add(MediaStore.Audio.Playlists.Members.getContentUri(volume, cursor.getLong(0)));
                }
            }
        }
        for (Uri changed : uris) {
            resolver.notifyChange(changed, null);
        }
    }

    private SQLiteDatabase db(Uri uri) {
        // Every volume name other than internal shares the one external database here, while
        // Android filters rows by volume, so a query on one named volume sees only that volume's
        // files.
        return MediaStore.VOLUME_INTERNAL.equals(uri.getPathSegments().get(0)) ? internal : external;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(String[] tables, int match, Uri uri) {
        if (tables[match] == null) {
            throw new UnsupportedOperationException("Not supported on " + uri);
        }
        return tables[match];
    }

    /** The numeric path segments, e.g. playlist 7 and member 2 of .../playlists/7/members/2. */
    private static String[] ids(Uri uri) {
        return uri.getPathSegments().stream().filter(s -> s.matches("\\d+")).toArray(String[]::new);
    }

    /** A selection and its arguments, joined with AND. */
    private static final class Where {
        String sql;
        String[] args = new String[0];

        Where and(String clause, String... values) {
            if (clause != null && !clause.isEmpty()) {
                sql = sql == null ? clause : "(" + sql + ") AND (" + clause + ")";
                List<String> all = new ArrayList<>(Arrays.asList(args));
                all.addAll(Arrays.asList(values == null ? new String[0] : values));
                args = all.toArray(new String[0]);
            }
            return this;
        }
    }
}
