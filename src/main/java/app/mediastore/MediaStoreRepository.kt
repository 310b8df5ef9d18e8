package app.mediastore

import android.content.ContentValues
import android.net.Uri
import androidx.media3.common.MediaItem
import cursors.cursorOrNull
import cursors.mapFirstRow
import cursors.mapRows
import cursors.rows
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class MediaStoreRepository {
    private suspend fun bulkInsert(uri: Uri, values: Array<ContentValues>): Int =
        contentResolver.bulkInsert(uri, values)

    private suspend fun buildPlaylistEntries(
        tracks: List<MediaItem>,
        startIndex: Int,
    ): Array<ContentValues> =
        Array(tracks.size) { i ->
            val id = itemIdFor("track", tracks[i].mediaId)
            // The initial capacity matches the two keys put below.
            ContentValues(2).apply {
                put("audio_id", id)
                // Orders continue from startIndex, so appending three tracks with startIndex 5
                // gives play orders 5, 6 and 7.
                put("play_order", startIndex + i)
            }
        }

    private suspend fun collectLists(
        albums: List<MediaItem>,
        artists: List<MediaItem>,
        playlists: List<MediaItem>,
        tracks: List<MediaItem>,
    ): List<MediaItem> {
        // The result keeps the order albums, artists, playlists, tracks, and duplicates are not
        // removed.
        return albums + artists + playlists + tracks
    }

    /**
     * A null cursor throws IllegalStateException here rather than being treated as empty; the list
     * readers below do the same.
     */
    object NullableLongReader : (android.database.Cursor?) -> Long? {
        override fun invoke(cursor: android.database.Cursor?): Long? =
            cursorOrNull(checkNotNull(cursor))?.let { row -> if (!row.isNull(0)) row.getLong(0) else null }
    }

    object NullableIntReader : (android.database.Cursor?) -> Int? {
        override fun invoke(cursor: android.database.Cursor?): Int? =
            cursorOrNull(checkNotNull(cursor))?.let { row -> if (!row.isNull(0)) row.getInt(0) else null }
    }

    object AlbumListReader : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::album)
    }

    object ArtistListReader : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::artist)
    }

    object PlaylistListReader : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::playlist)
    }

    object TrackListReader : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::track)
    }

    object FilePathListReader : (android.database.Cursor?) -> List<File> {
        override fun invoke(cursor: android.database.Cursor?): List<File> =
            checkNotNull(cursor).rows()
                .mapNotNull { row -> if (!row.isNull(0)) row.getString(0) else null }
                .map { path -> File(path) }
                .toList()
    }

    /**
     * File.delete blocks on disk I/O, so it runs on the IO dispatcher; false means the file was
     * not deleted.
     */
    suspend fun deleteFile(file: File): Boolean = withContext(Dispatchers.IO) { file.delete() }

    object PlaylistItemReader : (android.database.Cursor?) -> MediaItem? {
        override fun invoke(cursor: android.database.Cursor?): MediaItem? =
            checkNotNull(cursor).mapFirstRow(::playlist)
    }

    object AlbumListReaderAlt : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::album)
    }

    object ArtistListReaderAlt : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::artist)
    }
    object PlaylistListReaderAlt : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::playlist)
    }

    object TrackListReaderAlt : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::track)
    }
    object AlbumListReaderAlt2 : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::album)
    }
    object ArtistListReaderAlt2 : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::artist)
    }

    object TrackListReaderAlt2 : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::track)
    }
}
