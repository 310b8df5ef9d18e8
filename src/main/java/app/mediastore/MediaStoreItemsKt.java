/*
 * Converts MediaStore audio cursor rows into media3 MediaItems and reads values back out of those
 * items. Callers query with one of the projection arrays exposed here, then pass each positioned
 * row to the matching *FromCursor method. That method reads columns by index, so the cursor's
 * column order must equal the projection's. Every item gets a media id of the form
 * content:audio:<type>:<id>, built by mediaIdFor and split by parseMediaId, and the isX, getItemId
 * and getContentUri helpers all depend on that format. Counts, duration, dates and playlist member
 * ids travel in the metadata extras bundle, and the getX accessors read them back, giving null
 * when the extras are absent.
 */
package app.mediastore;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.List;
import java.util.Set;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import bundles.BundleExtensions;

import kotlin.collections.SetsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import uris.UriExtensions;

/**
 * The class is abstract and has only static members, so its methods are called on the class
 * without any instance.
 */
public abstract class MediaStoreItemsKt {

    /**
     * These are the first two segments of every media id: mediaIdFor writes them, and parseMediaId
     * rejects any id that does not start with content:audio.
     */
    private static final String MEDIA_ID_AUDIO = "audio";
    private static final String MEDIA_ID_CONTENT = "content";

    /**
     * Name of the MediaStore volume, handed out unchanged by getVolumeName.
     */
    private static final String VOLUME_NAME;

    private static final Uri ALBUM_ARTWORK_EXTERNAL_CONTENT_URI;

    /**
     * trackFromCursor reads columns by these positions, from index 0 (the audio row id) to index 9
     * (the year).
     */
    private static final String[] TRACK_PROJECTION;

    /**
     * The first ten columns mirror TRACK_PROJECTION, but column 0 is audio_id, so the item's id is
     * the track. The eleventh column, _id, is the playlist-member row, and trackFromCursor reads
     * it only when the cursor has more than 10 columns.
     */
    private static final String[] PLAYLIST_MEMBER_PROJECTION;

    /**
     * Column 0 is album_id from Android Q on and _id before it. albumItemFromCursor reads index 0
     * as the album id in both cases.
     */
    private static final String[] ALBUM_PROJECTION;

    /**
     * The extra sixth column lets albumItemFromCursor fill the per-artist track count, and only
     * cursors built with this projection have it.
     */
    private static final String[] ALBUM_BY_ARTIST_PROJECTION;

    private static final String[] ARTIST_PROJECTION;

    /**
     * owner_package_name is added only from Android R on. playlistFromCursor checks the cursor's
     * column count rather than the SDK level.
     */
    private static final String[] PLAYLIST_PROJECTION;

    static {
        int sdkInt = Build.VERSION.SDK_INT;
        VOLUME_NAME = "external";
        ALBUM_ARTWORK_EXTERNAL_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        TRACK_PROJECTION = new String[]{"_id", "album", "album_id", "artist", "artist_id", "composer", "duration", "title", "track", "year"};
        PLAYLIST_MEMBER_PROJECTION = new String[]{"audio_id", "album", "album_id", "artist", "artist_id", "composer", "duration", "title", "track", "year", "_id"};
        ALBUM_PROJECTION = sdkInt >= Build.VERSION_CODES.Q ? new String[]{"album_id", "album", "artist", "artist_id", "numsongs"} : new String[]{"_id", "album", "artist", "artist_id", "numsongs"};
        ALBUM_BY_ARTIST_PROJECTION = sdkInt >= Build.VERSION_CODES.Q ? new String[]{"album_id", "album", "artist", "artist_id", "numsongs", "numsongs_by_artist"} : new String[]{"_id", "album", "artist", "artist_id", "numsongs", "numsongs_by_artist"};
        ARTIST_PROJECTION = new String[]{"_id", "artist", "number_of_albums", "number_of_tracks"};
        PLAYLIST_PROJECTION = sdkInt >= Build.VERSION_CODES.R ? new String[]{"_id", "name", "date_added", "date_modified", "owner_package_name"} : new String[]{"_id", "name", "date_added", "date_modified"};
    }

    /**
     * The cursor must already sit on a row and must come from getAlbumProjection or
     * getAlbumProjectionByArtist, because columns are read by index.
     */
    public static final MediaItem albumFromCursor(Cursor cursor) {
        return albumItemFromCursor(cursor);
    }

    /**
     * Builds a non-playable album item whose title, display title and album title are all the
     * album name, and whose artist and album artist are both the artist column. Null columns leave
     * the metadata field unset and are left out of the extras.
     */
    private static final MediaItem albumItemFromCursor(Cursor cursor) {
        long id = cursor.getLong(0);
        String album = cursor.isNull(1) ? null : cursor.getString(1);
        String artist = cursor.isNull(2) ? null : cursor.getString(2);
        Long artistId = cursor.isNull(3) ? null : Long.valueOf(cursor.getLong(3));
        Integer numberOfTracks = cursor.isNull(4) ? null : Integer.valueOf(cursor.getInt(4));
        // Only ALBUM_BY_ARTIST_PROJECTION has six columns. With the five-column ALBUM_PROJECTION
        // the value stays null instead of being read past the last column.
        Integer numberOfTracksForArtist = cursor.getColumnCount() < 6 || cursor.isNull(5) ? null : Integer.valueOf(cursor.getInt(5));
        String mediaId = mediaIdFor("album", id);
        UriExtensions.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        Uri artworkUri = UriExtensions.withAppendedId(ALBUM_ARTWORK_EXTERNAL_CONTENT_URI, id);
        Bundle bundle = new Bundle(3);
        if (artistId != null) {
            // The artist link is stored as a full media id, so artist 12 becomes
            // content:audio:artist:12 and can be passed straight to getItemIdFor or the id checks.
            bundle.putString("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_ARTIST_ID", mediaIdFor("artist", artistId.longValue()));
        }
        if (numberOfTracks != null) {
            bundle.putInt("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_NUMBER_OF_TRACKS", numberOfTracks.intValue());
        }
        if (numberOfTracksForArtist != null) {
            bundle.putInt("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_NUMBER_OF_TRACKS_FOR_ARTIST", numberOfTracksForArtist.intValue());
        }
        MediaMetadata metadata = new MediaMetadata.Builder().setAlbumTitle(album).setAlbumArtist(artist).setArtist(artist).setArtworkUri(artworkUri).setDisplayTitle(album).setExtras(bundle).setTitle(album).setIsPlayable(Boolean.FALSE).build();
        Intrinsics.checkNotNullExpressionValue(metadata, "Builder()\n        .setAl…e(false)\n        .build()");
        MediaItem mediaItem = new MediaItem.Builder().setMediaId(mediaId).setMediaMetadata(metadata).build();
        Intrinsics.checkNotNullExpressionValue(mediaItem, "Builder()\n        .setMe…etadata)\n        .build()");
        return mediaItem;
    }

    public static final MediaItem artistFromCursor(Cursor cursor) {
        return artistItemFromCursor(cursor);
    }

    /**
     * Reads an ARTIST_PROJECTION row by index (id, name, album count, track count) and builds a
     * non-playable item titled with the artist name.
     */
    private static final MediaItem artistItemFromCursor(Cursor cursor) {
        long id = cursor.getLong(0);
        String artist = cursor.isNull(1) ? null : cursor.getString(1);
        Integer numberOfAlbums = cursor.isNull(2) ? null : Integer.valueOf(cursor.getInt(2));
        Integer numberOfTracks = cursor.isNull(3) ? null : Integer.valueOf(cursor.getInt(3));
        String mediaId = mediaIdFor("artist", id);
        UriExtensions.withAppendedId(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, id);
        Bundle bundle = new Bundle(2);
        if (numberOfAlbums != null) {
            bundle.putInt("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_NUMBER_OF_ALBUMS", numberOfAlbums.intValue());
        }
        if (numberOfTracks != null) {
            bundle.putInt("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_NUMBER_OF_TRACKS", numberOfTracks.intValue());
        }
        MediaMetadata metadata = new MediaMetadata.Builder().setArtist(artist).setDisplayTitle(artist).setExtras(bundle).setTitle(artist).setIsPlayable(Boolean.FALSE).build();
        Intrinsics.checkNotNullExpressionValue(metadata, "Builder()\n        .setAr…e(false)\n        .build()");
        MediaItem mediaItem = new MediaItem.Builder().setMediaId(mediaId).setMediaMetadata(metadata).build();
        Intrinsics.checkNotNullExpressionValue(mediaItem, "Builder()\n        .setMe…etadata)\n        .build()");
        return mediaItem;
    }

    /**
     * Each projection getter returns the shared static array itself rather than a copy, so a
     * caller that changed its elements would change them for every later query.
     */
    public static final String[] getAlbumProjection() {
        return ALBUM_PROJECTION;
    }

    public static final String[] getAlbumProjectionByArtist() {
        return ALBUM_BY_ARTIST_PROJECTION;
    }

    public static final String[] getArtistProjection() {
        return ARTIST_PROJECTION;
    }

    /**
     * Returns the track length that trackFromCursor stored in the extras. It is null when the
     * metadata has no extras bundle; for a missing key it returns whatever
     * BundleExtensions.getIntOrNull gives.
     */
    public static final Integer getDuration(MediaMetadata metadata) {
        Intrinsics.checkNotNullParameter(metadata, "<this>");
        Bundle bundle = metadata.extras;
        if (bundle != null) {
            return BundleExtensions.getIntOrNull(bundle, "com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_DURATION");
        }
        return null;
    }

    /**
     * Tests the id type in the order track, album, artist, playlist and returns the number after
     * the third colon, so content:audio:album:7 gives 7. A known type with a non-numeric fourth
     * part makes parseItemId throw IllegalArgumentException, and an unrecognised id throws
     * IllegalStateException.
     */
    public static final long getItemId(MediaItem mediaItem) {
        Intrinsics.checkNotNullParameter(mediaItem, "<this>");
        if (isTrack(mediaItem)) {
            String mediaId = mediaItem.mediaId;
            Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
            return parseItemId("track", mediaId);
        } else if (isAlbum(mediaItem)) {
            String mediaId = mediaItem.mediaId;
            Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
            return parseItemId("album", mediaId);
        } else if (isArtist(mediaItem)) {
            String mediaId = mediaItem.mediaId;
            Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
            return parseItemId("artist", mediaId);
        } else if (isPlaylist(mediaItem)) {
            String mediaId = mediaItem.mediaId;
            Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
            return parseItemId("playlist", mediaId);
        } else {
            throw new IllegalStateException("The MediaItem has unknown mediaId: " + mediaItem.mediaId);
        }
    }

    /**
     * Works from a raw id string without a MediaItem. It throws IllegalArgumentException unless
     * mediaId has exactly this type segment and a numeric fourth part.
     */
    public static final long getItemIdFor(String type, String mediaId) {
        return parseItemId(type, mediaId);
    }

    /**
     * Maps each type to its MediaStore collection and appends the numeric id, so
     * content:audio:track:42 becomes the external audio media URI ending in /42. It throws the
     * same exceptions as getItemId.
     */
    public static final Uri getContentUri(MediaItem mediaItem) {
        Intrinsics.checkNotNullParameter(mediaItem, "<this>");
        if (isTrack(mediaItem)) {
            String mediaId = mediaItem.mediaId;
            Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
            return UriExtensions.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, parseItemId("track", mediaId));
        } else if (isAlbum(mediaItem)) {
            String mediaId = mediaItem.mediaId;
            Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
            return UriExtensions.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, parseItemId("album", mediaId));
        } else if (isArtist(mediaItem)) {
            String mediaId = mediaItem.mediaId;
            Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
            return UriExtensions.withAppendedId(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, parseItemId("artist", mediaId));
        } else if (isPlaylist(mediaItem)) {
            String mediaId = mediaItem.mediaId;
            Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
            return UriExtensions.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, parseItemId("playlist", mediaId));
        } else {
            throw new IllegalStateException("The MediaItem has unknown mediaId: " + mediaItem.mediaId);
        }
    }

    /**
     * Among the builders here, only artistItemFromCursor stores this value.
     */
    public static final Integer getNumberOfAlbums(MediaMetadata metadata) {
        Intrinsics.checkNotNullParameter(metadata, "<this>");
        Bundle bundle = metadata.extras;
        if (bundle != null) {
            return BundleExtensions.getIntOrNull(bundle, "com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_NUMBER_OF_ALBUMS");
        }
        return null;
    }

    /**
     * Album items and artist items both carry this count, each from its own projection's
     * track-count column.
     */
    public static final Integer getNumberOfTracks(MediaMetadata metadata) {
        Intrinsics.checkNotNullParameter(metadata, "<this>");
        Bundle bundle = metadata.extras;
        if (bundle != null) {
            return BundleExtensions.getIntOrNull(bundle, "com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_NUMBER_OF_TRACKS");
        }
        return null;
    }

    /**
     * Present only for albums read with ALBUM_BY_ARTIST_PROJECTION.
     */
    public static final Integer getNumberOfTracksForArtist(MediaMetadata metadata) {
        Intrinsics.checkNotNullParameter(metadata, "<this>");
        Bundle bundle = metadata.extras;
        if (bundle != null) {
            return BundleExtensions.getIntOrNull(bundle, "com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_NUMBER_OF_TRACKS_FOR_ARTIST");
        }
        return null;
    }

    /**
     * Bundle.getString returns null when the key is missing. That happens for playlists read with
     * the pre-R projection or with a null owner column.
     */
    public static final String getOwnerPackageName(MediaMetadata metadata) {
        Intrinsics.checkNotNullParameter(metadata, "<this>");
        Bundle bundle = metadata.extras;
        if (bundle != null) {
            return bundle.getString("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_OWNER_PACKAGE_NAME");
        }
        return null;
    }

    /**
     * This is the playlist-member row id from column 10 of PLAYLIST_MEMBER_PROJECTION. It differs
     * from the track id held in the media id.
     */
    public static final Integer getPlaylistMemberId(MediaMetadata metadata) {
        Intrinsics.checkNotNullParameter(metadata, "<this>");
        Bundle bundle = metadata.extras;
        if (bundle != null) {
            return BundleExtensions.getIntOrNull(bundle, "com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_PLAYLIST_MEMBER_ID");
        }
        return null;
    }

    public static final String[] getPlaylistProjection() {
        return PLAYLIST_PROJECTION;
    }

    public static final String[] getPlaylistMemberProjection() {
        return PLAYLIST_MEMBER_PROJECTION;
    }

    public static final String[] getTrackProjection() {
        return TRACK_PROJECTION;
    }

    public static final String getVolumeName() {
        return VOLUME_NAME;
    }

    /**
     * Each isX check needs a valid content:audio:<type> prefix and at least four parts. It does
     * not check that the fourth part is numeric.
     */
    public static final boolean isAlbum(MediaItem mediaItem) {
        Intrinsics.checkNotNullParameter(mediaItem, "<this>");
        String mediaId = mediaItem.mediaId;
        Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
        List<String> parts = parseMediaId(mediaId);
        return parts != null && parts.size() >= 4 && Intrinsics.areEqual(parts.get(2), "album");
    }

    public static final boolean isArtist(MediaItem mediaItem) {
        Intrinsics.checkNotNullParameter(mediaItem, "<this>");
        String mediaId = mediaItem.mediaId;
        Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
        List<String> parts = parseMediaId(mediaId);
        return parts != null && parts.size() >= 4 && Intrinsics.areEqual(parts.get(2), "artist");
    }

    public static final boolean isPlaylist(MediaItem mediaItem) {
        Intrinsics.checkNotNullParameter(mediaItem, "<this>");
        String mediaId = mediaItem.mediaId;
        Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
        List<String> parts = parseMediaId(mediaId);
        return parts != null && parts.size() >= 4 && Intrinsics.areEqual(parts.get(2), "playlist");
    }

    public static final boolean isTrack(MediaItem mediaItem) {
        Intrinsics.checkNotNullParameter(mediaItem, "<this>");
        String mediaId = mediaItem.mediaId;
        Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
        List<String> parts = parseMediaId(mediaId);
        return parts != null && parts.size() >= 4 && Intrinsics.areEqual(parts.get(2), "track");
    }

    /**
     * Builds content:audio:<type>:<id>, so ("track", 42) gives content:audio:track:42. Any type
     * outside the four known ones throws IllegalArgumentException with no message.
     */
    public static final String mediaIdFor(String type, long id) {
        Intrinsics.checkNotNullParameter(type, "type");
        if (SetsKt.setOf("track", "album", "artist", "playlist").contains(type)) {
            return MEDIA_ID_CONTENT + ':' + MEDIA_ID_AUDIO + ':' + type + ':' + id;
        }
        throw new IllegalArgumentException();
    }

    // Splits a media id of the form content:audio:<type>:<id>; null when it is not one.
    private static final List<String> parseMediaId(String mediaId) {
        Set<String> types = SetsKt.setOf("track", "album", "artist", "playlist");
        // Splitting with limit 0 keeps every part, so an id with an extra colon yields more than
        // four parts, and only index 3 is ever used as the id.
        List<String> parts = StringsKt.split(mediaId, new String[]{":"}, false, 0);
        // Three parts are enough to pass here. Every caller that needs the id checks for a fourth
        // part itself.
        if (parts.size() < 3 || !Intrinsics.areEqual(parts.get(0), MEDIA_ID_CONTENT) || !Intrinsics.areEqual(parts.get(1), MEDIA_ID_AUDIO) || !types.contains(parts.get(2))) {
            return null;
        }
        return parts;
    }

    /**
     * Returns the fourth part as a long only when the type segment equals type. Otherwise, or when
     * that part is not a valid long, it throws IllegalArgumentException naming type and mediaId.
     */
    private static final long parseItemId(String type, String mediaId) {
        List<String> parts = parseMediaId(mediaId);
        Long itemId = null;
        // parts.size() is reached only after the type comparison has succeeded, which already
        // means parts is non-null.
        if (Intrinsics.areEqual(parts != null ? parts.get(2) : null, type) && parts.size() >= 4) {
            itemId = StringsKt.toLongOrNull(parts.get(3));
        }
        if (itemId != null) {
            return itemId.longValue();
        }
        throw new IllegalArgumentException(type + " : " + mediaId);
    }

    /**
     * Reads a PLAYLIST_PROJECTION row by index: id, name, date added, date modified and, on wider
     * cursors, the owner package. It builds a non-playable item titled with the playlist name.
     */
    private static final MediaItem playlistFromCursor(Cursor cursor) {
        long id = cursor.getLong(0);
        String ownerPackageName = null;
        String name = cursor.isNull(1) ? null : cursor.getString(1);
        Long dateAdded = cursor.isNull(2) ? null : Long.valueOf(cursor.getLong(2));
        Long dateModified = cursor.isNull(3) ? null : Long.valueOf(cursor.getLong(3));
        // The fifth column exists only in the R-and-later projection. A four-column cursor leaves
        // the owner unset.
        if (cursor.getColumnCount() > 4 && !cursor.isNull(4)) {
            ownerPackageName = cursor.getString(4);
        }
        String mediaId = mediaIdFor("playlist", id);
        UriExtensions.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
        Bundle bundle = new Bundle(3);
        if (dateAdded != null) {
            bundle.putLong("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_DATE_ADDED", dateAdded.longValue());
        }
        if (dateModified != null) {
            bundle.putLong("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_DATE_MODIFIED", dateModified.longValue());
        }
        if (ownerPackageName != null) {
            bundle.putString("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_OWNER_PACKAGE_NAME", ownerPackageName);
        }
        MediaMetadata metadata = new MediaMetadata.Builder().setDisplayTitle(name).setExtras(bundle).setTitle(name).setIsPlayable(Boolean.FALSE).build();
        Intrinsics.checkNotNullExpressionValue(metadata, "Builder()\n        .setDi…e(false)\n        .build()");
        MediaItem mediaItem = new MediaItem.Builder().setMediaId(mediaId).setMediaMetadata(metadata).build();
        Intrinsics.checkNotNullExpressionValue(mediaItem, "Builder()\n        .setMe…etadata)\n        .build()");
        return mediaItem;
    }

    public static final MediaItem playlistFromCursorItem(Cursor cursor) {
        return playlistFromCursor(cursor);
    }

    /**
     * The row must come from TRACK_PROJECTION or PLAYLIST_MEMBER_PROJECTION, whose first ten
     * columns share the same order.
     */
    public static final MediaItem trackFromCursorItem(Cursor cursor) {
        return trackFromCursor(cursor);
    }

    /**
     * Builds the only playable item type in this class, and gives it the track's content URI as
     * the playback URI.
     */
    private static final MediaItem trackFromCursor(Cursor cursor) {
        long id = cursor.getLong(0);
        String album = cursor.isNull(1) ? null : cursor.getString(1);
        Long albumId = cursor.isNull(2) ? null : Long.valueOf(cursor.getLong(2));
        String artist = cursor.isNull(3) ? null : cursor.getString(3);
        Long artistId = cursor.isNull(4) ? null : Long.valueOf(cursor.getLong(4));
        String composer = cursor.isNull(5) ? null : cursor.getString(5);
        Integer duration = cursor.isNull(6) ? null : Integer.valueOf(cursor.getInt(6));
        String title = cursor.isNull(7) ? null : cursor.getString(7);
        Integer track = cursor.isNull(8) ? null : Integer.valueOf(cursor.getInt(8));
        Integer year = cursor.isNull(9) ? null : Integer.valueOf(cursor.getInt(9));
        // Only the eleven-column PLAYLIST_MEMBER_PROJECTION reaches index 10, so TRACK_PROJECTION
        // rows leave this null.
        Integer playlistMemberId = cursor.getColumnCount() <= 10 || cursor.isNull(10) ? null : Integer.valueOf(cursor.getInt(10));
        String mediaId = mediaIdFor("track", id);
        Uri contentUri = UriExtensions.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        // A track with a null album id gets no artwork URI.
        Uri artworkUri = albumId != null ? UriExtensions.withAppendedId(ALBUM_ARTWORK_EXTERNAL_CONTENT_URI, albumId.longValue()) : null;
        // The track column holds the disc number in its thousands and the track number below that.
        Integer discNumber = track != null ? Integer.valueOf(track.intValue() / 1000) : null;
        // floorMod keeps the track number in 0..999. A stored 2005 gives disc 2, track 5, and a
        // stored 7 gives disc 0, track 7.
        Integer trackNumber = track != null ? Integer.valueOf(Math.floorMod(track.intValue(), 1000)) : null;
        Bundle bundle = new Bundle(3);
        if (albumId != null) {
            // Album and artist links are stored as media ids rather than raw numbers, matching the
            // form album items and artist items use for their own ids.
            bundle.putString("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_ALBUM_ID", mediaIdFor("album", albumId.longValue()));
        }
        if (artistId != null) {
            bundle.putString("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_ARTIST_ID", mediaIdFor("artist", artistId.longValue()));
        }
        if (duration != null) {
            bundle.putInt("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_DURATION", duration.intValue());
        }
        if (playlistMemberId != null) {
            bundle.putInt("com.valvotia.android.apps.music.mediastore.MEDIA_METADATA_EXTRAS_PLAYLIST_MEMBER_ID", playlistMemberId.intValue());
        }
        MediaMetadata metadata = new MediaMetadata.Builder().setAlbumTitle(album).setArtist(artist).setArtworkUri(artworkUri).setComposer(composer).setDiscNumber(discNumber).setDisplayTitle(title).setExtras(bundle).setReleaseYear(year).setTitle(title).setTrackNumber(trackNumber).setIsPlayable(Boolean.TRUE).build();
        Intrinsics.checkNotNullExpressionValue(metadata, "Builder()\n        .setAl…le(true)\n        .build()");
        MediaItem mediaItem = new MediaItem.Builder().setMediaId(mediaId).setMediaMetadata(metadata).setUri(contentUri).build();
        Intrinsics.checkNotNullExpressionValue(mediaItem, "Builder()\n        .setMe…ediaUri)\n        .build()");
        return mediaItem;
    }
}
