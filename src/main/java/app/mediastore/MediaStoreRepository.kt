/*
 * Reads and changes the device's audio library through a ContentResolver and MediaStore, turning
 * cursor rows into MediaItem values. The observe* and search* methods return Flows from
 * observeQuery that emit a freshly mapped list, while the suspend get* and find* methods run one
 * query through queryWithSelection or queryWithBundle on databaseContext. Every query hands one of
 * the nested reader objects to the helper as the mapper that turns a Cursor into a result. Write
 * paths (playlist create, rename, delete, add, move and remove members, and track delete) branch
 * on Build.VERSION.SDK_INT. MediaItem.mediaId values are turned into MediaStore row IDs with
 * getItemIdFor and a type word such as "track" or "playlist".
 */
package app.mediastore

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import app.livedata.deleteRows
import app.livedata.insertRow
import app.livedata.observeQuery
import app.livedata.queryWithBundle
import app.livedata.queryWithSelection
import app.livedata.updateRows
import app.mediastore.MediaStoreItemsKt.albumFromCursor as album
import app.mediastore.MediaStoreItemsKt.artistFromCursor as artist
import app.mediastore.MediaStoreItemsKt.getAlbumProjection
import app.mediastore.MediaStoreItemsKt.getAlbumProjectionByArtist
import app.mediastore.MediaStoreItemsKt.getArtistProjection
import app.mediastore.MediaStoreItemsKt.getItemIdFor
import app.mediastore.MediaStoreItemsKt.getPlaylistMemberProjection
import app.mediastore.MediaStoreItemsKt.getPlaylistProjection
import app.mediastore.MediaStoreItemsKt.getTrackProjection
import app.mediastore.MediaStoreItemsKt.getVolumeName
import app.mediastore.MediaStoreItemsKt.playlistFromCursorItem as playlist
import app.mediastore.MediaStoreItemsKt.trackFromCursorItem as track
import app.recovery.CoroutineRunner
import app.recovery.OperationFailure
import app.recovery.ResultState
import app.recovery.SuccessResult
import app.util.MediaUris
import com.valvotia.android.apps.music.mediastore.MediaStoreRecoverableException
import cursors.cursorOrNull
import cursors.mapFirstRow
import cursors.mapRows
import cursors.rows
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext
import logging.Logger
import java.io.File

/**
 * Repository for MediaStore operations
 */
class MediaStoreRepository(
    private val context: Context,
    private val resolver: ContentResolver,
    private val databaseContext: CoroutineContext = Dispatchers.IO,
    private val computationContext: CoroutineContext = Dispatchers.Default
) {
    /**
     * Thin suspend wrapper that calls resolver.bulkInsert directly on the caller's dispatcher,
     * with no context switch, and returns the provider's inserted-row count.
     */
    private suspend fun bulkInsert(uri: Uri, values: Array<ContentValues>): Int =
        resolver.bulkInsert(uri, values)

    /**
     * Builds one ContentValues per track, with audio_id taken from getItemIdFor and play_order
     * counting up from startIndex; for startIndex 5 and two tracks the orders are 5 and 6.
     */
    private suspend fun buildPlaylistEntries(
        tracks: List<MediaItem>,
        startIndex: Int,
    ): Array<ContentValues> =
        Array(tracks.size) { i ->
            val id = getItemIdFor("track", tracks[i].mediaId)
            ContentValues(2).apply {
                put("audio_id", id)
                put("play_order", startIndex + i)
            }
        }

    /**
     * Concatenates the lists in the fixed order albums, artists, playlists, tracks, whatever order
     * the arguments are passed in; searchAll's combined result therefore always lists tracks last.
     */
    private suspend fun collectLists(
        albums: List<MediaItem>,
        artists: List<MediaItem>,
        playlists: List<MediaItem>,
        tracks: List<MediaItem>,
    ): List<MediaItem> {
        return albums + artists + playlists + tracks
    }

    /**
     * Reads column 0 of a single row as a Long. A null cursor fails checkNotNull with
     * IllegalStateException, a null from cursorOrNull gives null, and an SQL NULL in the column
     * also gives null. removePlaylistItem uses it to fetch one member _ID.
     */
    object NullableLongReader : (android.database.Cursor?) -> Long? {
        override fun invoke(cursor: android.database.Cursor?): Long? =
            cursorOrNull(checkNotNull(cursor))?.let { row -> if (!row.isNull(0)) row.getLong(0) else null }
    }

    /**
     * Same contract as NullableLongReader but reads an Int; addTracksToPlaylist uses it for
     * MAX(play_order), which SQL returns as NULL on an empty playlist, so the reader yields null
     * there rather than 0.
     */
    object NullableIntReader : (android.database.Cursor?) -> Int? {
        override fun invoke(cursor: android.database.Cursor?): Int? =
            cursorOrNull(checkNotNull(cursor))?.let { row -> if (!row.isNull(0)) row.getInt(0) else null }
    }

    /**
     * Maps every row through albumFromCursor; a null cursor throws IllegalStateException from
     * checkNotNull before any row is read.
     */
    object AlbumListReader : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::album)
    }

    /**
     * Maps every row through artistFromCursor, rejecting a null cursor with checkNotNull.
     */
    object ArtistListReader : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::artist)
    }

    /**
     * Maps every row through playlistFromCursorItem, rejecting a null cursor with checkNotNull.
     */
    object PlaylistListReader : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::playlist)
    }

    /**
     * Maps every row through trackFromCursorItem; the observe, search and get methods for tracks
     * and playlist members all use it.
     */
    object TrackListReader : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::track)
    }

    /**
     * Collects column 0, the DATA path column in deleteTracks, as File objects, skipping rows
     * whose path is SQL NULL, so the list can be shorter than the row count.
     */
    object FilePathListReader : (android.database.Cursor?) -> List<File> {
        override fun invoke(cursor: android.database.Cursor?): List<File> =
            checkNotNull(cursor).rows()
                .mapNotNull { row -> if (!row.isNull(0)) row.getString(0) else null }
                .map { path -> File(path) }
                .toList()
    }

    /**
     * Maps the cursor through mapFirstRow with playlistFromCursorItem, so the result is a single
     * MediaItem or null; createPlaylist and findPlaylistByName rely on it.
     */
    object PlaylistItemReader : (android.database.Cursor?) -> MediaItem? {
        override fun invoke(cursor: android.database.Cursor?): MediaItem? =
            checkNotNull(cursor).mapFirstRow(::playlist)
    }

    /**
     * Same mapping as AlbumListReader: each row through albumFromCursor, null cursor rejected by
     * checkNotNull.
     */
    object AlbumListReaderAlt : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::album)
    }

    /**
     * Same mapping as ArtistListReader.
     */
    object ArtistListReaderAlt : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::artist)
    }
    /**
     * Same mapping as PlaylistListReader.
     */
    object PlaylistListReaderAlt : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::playlist)
    }

    /**
     * Same mapping as TrackListReader.
     */
    object TrackListReaderAlt : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::track)
    }
    /**
     * Same mapping as AlbumListReader.
     */
    object AlbumListReaderAlt2 : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::album)
    }
    /**
     * Same mapping as ArtistListReader.
     */
    object ArtistListReaderAlt2 : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::artist)
    }

    /**
     * Same mapping as TrackListReader.
     */
    object TrackListReaderAlt2 : (android.database.Cursor?) -> List<MediaItem> {
        override fun invoke(cursor: android.database.Cursor?): List<MediaItem> =
            checkNotNull(cursor).mapRows(::track)
    }


    /**
     * Observe all tracks
     */
    fun observeTracks(): Flow<List<MediaItem>> {
        val projection = getTrackProjection()
        // IS_MUSIC=1 keeps only rows MediaStore flags as music, so audio rows with that column at
        // 0 never appear in the list.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC}=1"
        
        // Results are sorted by TITLE_KEY and mapped with TrackListReader; notifyForDescendants =
        // true is the ContentObserver flag that also covers URIs below EXTERNAL_CONTENT_URI.
        return observeQuery(
            contentResolver = resolver,
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection = projection,
            selection = selection,
            selectionArgs = null,
            sortOrder = MediaStore.Audio.Media.TITLE_KEY,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = TrackListReader
        )
    }

    /**
     * Observe album tracks
     */
    fun observeAlbumTracks(albumId: String): Flow<List<MediaItem>> {
        val projection = getTrackProjection()
        val selection = "${MediaStore.Audio.Media.ALBUM_ID}=?"
        // The album mediaId is converted to its numeric row ID and bound as the single ? argument
        // instead of being written into the SQL text.
        val selectionArgs = arrayOf(getItemIdFor("album", albumId).toString())
        
        // On Q and later the TRACK column is cast to INTEGER so ordering is numeric: track 2 sorts
        // before track 10, whereas a text comparison would put "10" first. Earlier versions sort
        // by the column as stored.
        val sortOrder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "CAST(${MediaStore.Audio.Media.TRACK} AS INTEGER) ASC"
        } else {
            "${MediaStore.Audio.Media.TRACK} ASC"
        }
        
        return observeQuery(
            contentResolver = resolver,
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection = projection,
            selection = selection,
            selectionArgs = selectionArgs,
            sortOrder = sortOrder,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = TrackListReader
        )
    }

    /**
     * Observe playlist members
     */
    fun observePlaylistMembers(playlistId: String): Flow<List<MediaItem>> {
        val projection = getPlaylistMemberProjection()
        // The Members URI already names the playlist through the volume name and playlist row ID,
        // so the query needs no selection.
        val uri = MediaStore.Audio.Playlists.Members.getContentUri(
            getVolumeName(),
            getItemIdFor("playlist", playlistId)
        )
        
        // Member rows come back in PLAY_ORDER and are mapped with TrackListReader, so each member
        // becomes a track MediaItem.
        return observeQuery(
            contentResolver = resolver,
            uri = uri,
            projection = projection,
            selection = null,
            selectionArgs = null,
            sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = TrackListReader
        )
    }

    /**
     * Observe recently added tracks
     */
    fun observeRecentlyAdded(): Flow<List<MediaItem>> {
        val projection = getTrackProjection()
        // Tracks added within the last 28 days (in seconds)
        val selection = "${MediaStore.Audio.Media.IS_MUSIC}=1 AND " +
                "${MediaStore.Audio.Media.DATE_ADDED}>${(System.currentTimeMillis() / 1000) - 2419200}"
        
        // The cutoff is now in seconds minus 2,419,200 (28 × 86,400); with the clock at
        // 1,000,000,000 s the selection reads DATE_ADDED>997580800. It is computed once, when
        // observeRecentlyAdded is called, and stays fixed in the SQL text for the life of the
        // returned flow. Newest rows come first.
        return observeQuery(
            contentResolver = resolver,
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection = projection,
            selection = selection,
            selectionArgs = null,
            sortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC",
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = TrackListReader
        )
    }

    /**
     * Add tracks to playlist
     */
    suspend fun addTracksToPlaylist(
        playlist: MediaItem,
        items: List<MediaItem>
    ): Int {
        // Inserts target the playlist's Members URI, built from the volume name and the playlist
        // row ID.
        val uri = MediaStore.Audio.Playlists.Members.getContentUri(
            getVolumeName(),
            getItemIdFor("playlist", playlist.mediaId)
        )
        
        // Get current max play order
        val maxOrder = resolver.queryWithSelection(
            uri = uri,
            projection = arrayOf("MAX(${MediaStore.Audio.Playlists.Members.PLAY_ORDER})"),
            selection = null,
            selectionArgs = null,
            sortOrder = null,
            mapper = NullableIntReader,
            coroutineContext = databaseContext
        )
        // Next free play order, or 0 for an empty playlist
        val startOrder = if (maxOrder != null) maxOrder + 1 else 0
        
        // Build values
        val valuesList = withContext(computationContext) {
            // Each item gets play_order startOrder plus its index, so appended tracks follow the
            // existing ones in the given order: with a current maximum of 7 and three items the
            // new orders are 8, 9 and 10, and an empty playlist starts them at 0.
            items.mapIndexed { index, item ->
                val trackId = getItemIdFor("track", item.mediaId)
                ContentValues().apply {
                    put(MediaStore.Audio.Playlists.Members.AUDIO_ID, trackId)
                    put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, startOrder + index)
                }
            }
        }
        
        // The insert runs on databaseContext while the values were built on computationContext;
        // the return value is the provider's inserted-row count.
        return withContext(databaseContext) {
            resolver.bulkInsert(uri, valuesList.toTypedArray())
        }
    }

    /**
     * Observe albums
     */
    fun observeAlbums(): Flow<List<MediaItem>> {
        // Lists every album row, sorted by ALBUM_KEY and mapped with AlbumListReader.
        val projection = getAlbumProjection()
        return observeQuery(
            contentResolver = resolver,
            uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
            projection = projection,
            selection = null,
            selectionArgs = null,
            sortOrder = MediaStore.Audio.Albums.ALBUM_KEY,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = AlbumListReader
        )
    }

    /**
     * Observe artists
     */
    fun observeArtists(): Flow<List<MediaItem>> {
        // Lists every artist row, sorted by ARTIST_KEY and mapped with ArtistListReader.
        val projection = getArtistProjection()
        return observeQuery(
            contentResolver = resolver,
            uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
            projection = projection,
            selection = null,
            selectionArgs = null,
            sortOrder = MediaStore.Audio.Artists.ARTIST_KEY,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = ArtistListReader
        )
    }

    /**
     * Create playlist
     */
    suspend fun createPlaylist(name: String): MediaItem? {
        // Only the NAME column is supplied for the new playlist row.
        val values = ContentValues(1).apply {
            put(MediaStore.Audio.Playlists.NAME, name)
        }
        
        // insertRow yields the new row's URI, or null when no row was created.
        val uri = resolver.insertRow(
            uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            values = values
        )
        
        // Re-queries the new row's URI with the playlist projection so the caller gets a MediaItem
        // built from the stored columns; a null insert URI short-circuits to null without a query.
        return uri?.let {
            resolver.queryWithSelection(
                uri = it,
                projection = getPlaylistProjection(),
                selection = null,
                selectionArgs = null,
                sortOrder = null,
                mapper = PlaylistItemReader,
                coroutineContext = databaseContext
            )
        }
    }

    /**
     * Delete playlist
     */
    suspend fun deletePlaylist(playlist: MediaItem): Int {
        val playlistId = getItemIdFor("playlist", playlist.mediaId)
        // The target is the playlist collection URI with the row ID appended by MediaUris.withId.
        val uri = MediaUris.withId(
            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            playlistId
        )
        
        val rowsDeleted = resolver.deleteRows(uri)
        
        // When nothing was deleted on R or later, the method asks createDeleteRequest for a
        // PendingIntent that the caller can launch so the user can approve the delete.
        if (rowsDeleted == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // An IllegalArgumentException from createDeleteRequest is swallowed, leaving
            // pendingIntent null, so the method returns 0 instead of throwing.
            val pendingIntent: PendingIntent? = try {
                MediaStore.createDeleteRequest(
                    resolver,
                    listOf(uri)
                )
            } catch (exception: IllegalArgumentException) {
                // Ignore
                null
            }
            // Throwing MediaStoreRecoverableException hands the PendingIntent to the caller; the
            // playlist row still exists at this point.
            if (pendingIntent != null) {
                throw MediaStoreRecoverableException(pendingIntent)
            }
        }
        // Only on exactly R (==, not >=) a change is announced on the whole playlist collection
        // after a successful delete, so observers of that URI, such as observePlaylists, can
        // requery.
        if (rowsDeleted > 0 && Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            resolver.notifyChange(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                null
            )
        }
        
        return rowsDeleted
    }

    /**
     * Delete tracks
     */
    suspend fun deleteTracks(tracks: List<MediaItem>): Int {
        // Assigned only in the pre-R branch; the R branch always throws before reaching the
        // return.
        var deletedCount: Int
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // One URI per track is built on computationContext from the media collection URI plus
            // the track row ID.
            val uris = withContext(computationContext) {
                tracks.map { track ->
                    MediaUris.withId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        getItemIdFor("track", track.mediaId)
                    )
                }
            }
            
            // On R and later this method deletes nothing itself: it always throws
            // MediaStoreRecoverableException with the delete-request PendingIntent, so callers
            // must catch it and launch the intent.
            val pendingIntent = MediaStore.createDeleteRequest(resolver, uris)
            throw MediaStoreRecoverableException(pendingIntent)
        } else {
            // Builds an IN list of row IDs: tracks with IDs 4 and 9 give "_id IN (4,9)". The IDs
            // are numbers from getItemIdFor and are written into the SQL text rather than bound as
            // arguments.
            val selection = withContext(computationContext) {
                buildString {
                    append("${MediaStore.Audio.Media._ID} IN (")
                    tracks.joinTo(this) { track -> getItemIdFor("track", track.mediaId).toString() }
                    append(")")
                }
            }
            Logger.d("selection %s", selection)
            
            // File paths are read only before Q, and they must be read before the rows are deleted
            // because the DATA values come from those rows. From Q on filePaths is null and this
            // method removes no files.
            val filePaths = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                null
            } else {
                resolver.queryWithSelection(
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection = arrayOf(MediaStore.Audio.Media.DATA),
                    selection = selection,
                    selectionArgs = null,
                    sortOrder = null,
                    mapper = FilePathListReader,
                    coroutineContext = databaseContext
                )
            }
            
            // Deletes all matching rows in one call; a count below tracks.size is only logged, not
            // treated as an error.
            deletedCount = resolver.deleteRows(
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                selection = selection,
                selectionArgs = null
            )
            
            if (deletedCount != tracks.size) {
                Logger.w("Given %d tracks, we have deleted only %d tracks from MediaStore",
                    tracks.size, deletedCount)
            }
            
            // Deletes each file from the earlier path list and logs when the number of files
            // removed differs from deletedCount.
            if (filePaths != null) {
                val deletedFiles = deleteFiles(filePaths)
                if (deletedFiles != deletedCount) {
                    Logger.w("Given %d tracks deleted from MediaStore, we have deleted only %d track files from storage",
                        deletedCount, deletedFiles)
                }
            }
        }
        
        return deletedCount
    }

    /**
     * Find playlist by name
     */
    suspend fun findPlaylistByName(name: String): MediaItem? {
        // Matches NAME exactly, with name bound as the argument; PlaylistItemReader returns at
        // most one item even when several playlists share the name.
        val selection = "${MediaStore.Audio.Playlists.NAME}=?"
        return resolver.queryWithSelection(
            uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            projection = getPlaylistProjection(),
            selection = selection,
            selectionArgs = arrayOf(name),
            sortOrder = null,
            mapper = PlaylistItemReader,
            coroutineContext = databaseContext
        )
    }

    /**
     * Get artist albums
     */
    suspend fun getArtistAlbums(artistId: String): List<MediaItem> {
        // Uses the artist-specific albums URI with getAlbumProjectionByArtist, so no selection is
        // needed; rows are sorted by ALBUM_KEY and mapped with AlbumListReader.
        val uri = MediaStore.Audio.Artists.Albums.getContentUri(
            getVolumeName(),
            getItemIdFor("artist", artistId)
        )
        
        return resolver.queryWithSelection(
            uri = uri,
            projection = getAlbumProjectionByArtist(),
            selection = null,
            selectionArgs = null,
            sortOrder = MediaStore.Audio.Albums.ALBUM_KEY,
            mapper = AlbumListReader,
            coroutineContext = databaseContext
        )
    }

    /**
     * Get track
     */
    suspend fun getTrack(trackId: String): MediaItem? {
        // Targets one row by appending the track ID to the media URI; the mapper is
        // TrackReader::readTrack and the result may be null.
        val uri = MediaUris.withId(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            getItemIdFor("track", trackId)
        )
        
        return resolver.queryWithSelection(
            uri = uri,
            projection = getTrackProjection(),
            selection = null,
            selectionArgs = null,
            sortOrder = null,
            mapper = TrackReader::readTrack,
            coroutineContext = databaseContext
        )
    }

    /**
     * Get album tracks
     */
    suspend fun getAlbumTracks(albumId: String): List<MediaItem> {
        val selection = "${MediaStore.Audio.Media.ALBUM_ID}=?"
        val selectionArgs = arrayOf(getItemIdFor("album", albumId).toString())
        // Same numeric CAST ordering on Q and later as observeAlbumTracks, but as a single query
        // instead of a flow.
        val sortOrder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "CAST(${MediaStore.Audio.Media.TRACK} AS INTEGER) ASC"
        } else {
            "${MediaStore.Audio.Media.TRACK} ASC"
        }
        
        return resolver.queryWithSelection(
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection = getTrackProjection(),
            selection = selection,
            selectionArgs = selectionArgs,
            sortOrder = sortOrder,
            mapper = TrackListReader,
            coroutineContext = databaseContext
        )
    }

    /**
     * Get artist tracks
     */
    suspend fun getArtistTracks(artistId: String): List<MediaItem> {
        val selection = "${MediaStore.Audio.Media.ARTIST_ID}=?"
        // Filters on ARTIST_ID with a bound argument and sorts by TITLE_KEY; unlike observeTracks
        // there is no IS_MUSIC filter here.
        val selectionArgs = arrayOf(getItemIdFor("artist", artistId).toString())
        
        return resolver.queryWithSelection(
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection = getTrackProjection(),
            selection = selection,
            selectionArgs = selectionArgs,
            sortOrder = MediaStore.Audio.Media.TITLE_KEY,
            mapper = TrackListReader,
            coroutineContext = databaseContext
        )
    }

    /**
     * Get playlist members
     */
    suspend fun getPlaylistMembers(playlistId: String): List<MediaItem> {
        // One-shot form of observePlaylistMembers: same Members URI, PLAY_ORDER sort and
        // TrackListReader mapping.
        val uri = MediaStore.Audio.Playlists.Members.getContentUri(
            getVolumeName(),
            getItemIdFor("playlist", playlistId)
        )
        
        return resolver.queryWithSelection(
            uri = uri,
            projection = getPlaylistMemberProjection(),
            selection = null,
            selectionArgs = null,
            sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER,
            mapper = TrackListReader,
            coroutineContext = databaseContext
        )
    }

    /**
     * Get recently added
     */
    suspend fun getRecentlyAdded(): List<MediaItem> {
        // Tracks added within the last 28 days (in seconds)
        val selection = "${MediaStore.Audio.Media.IS_MUSIC}=1 AND " +
                "${MediaStore.Audio.Media.DATE_ADDED}>${(System.currentTimeMillis() / 1000) - 2419200}"
        
        // Uses the same 28-day cutoff as observeRecentlyAdded, computed at call time, newest
        // first.
        return resolver.queryWithSelection(
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection = getTrackProjection(),
            selection = selection,
            selectionArgs = null,
            sortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC",
            mapper = TrackListReader,
            coroutineContext = databaseContext
        )
    }

    /**
     * Move playlist item
     */
    suspend fun movePlaylistItem(
        playlist: MediaItem,
        from: Int,
        to: Int
    ): Boolean {
        val playlistId = getItemIdFor("playlist", playlist.mediaId)
        // Runs the platform moveItem on databaseContext; from and to are passed unchanged, and its
        // Boolean is returned as is.
        return withContext(databaseContext) {
            MediaStore.Audio.Playlists.Members.moveItem(
                resolver,
                playlistId,
                from,
                to
            )
        }
    }

    /**
     * Observe playlists
     */
    fun observePlaylists(): Flow<List<MediaItem>> {
        // Lists every playlist sorted by NAME, mapped with PlaylistListReader.
        return observeQuery(
            contentResolver = resolver,
            uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            projection = getPlaylistProjection(),
            selection = null,
            selectionArgs = null,
            sortOrder = MediaStore.Audio.Playlists.NAME,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = PlaylistListReader
        )
    }

    /**
     * Remove playlist item
     */
    suspend fun removePlaylistItem(
        playlist: MediaItem,
        index: Int
    ): Int {
        val playlistId = getItemIdFor("playlist", playlist.mediaId)
        // index is a position in PLAY_ORDER order, not a row ID, so the member's _ID must be
        // looked up before deleting.
        val uri = MediaStore.Audio.Playlists.Members.getContentUri(
            getVolumeName(),
            playlistId
        )
        
        // Before R the offset and limit go into the URI via MediaUris.withLimit; from R on they go
        // into a query Bundle with PLAY_ORDER as the SQL sort order. Either way index 2 skips the
        // first two members and returns the _ID of the third, and when no row is found the elvis
        // returns 0 without deleting anything.
        val id = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val limitedUri = MediaUris.withLimit(uri, index, 1)
            resolver.queryWithSelection(
                uri = limitedUri,
                projection = arrayOf(MediaStore.Audio.Playlists.Members._ID),
                selection = null,
                selectionArgs = null,
                sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                mapper = NullableLongReader,
                coroutineContext = databaseContext
            )
        } else {
            val queryArgs = bundleOf(
                ContentResolver.QUERY_ARG_OFFSET to index,
                ContentResolver.QUERY_ARG_LIMIT to 1,
                ContentResolver.QUERY_ARG_SQL_SORT_ORDER to MediaStore.Audio.Playlists.Members.PLAY_ORDER,
            )
            resolver.queryWithBundle(
                uri = uri,
                projection = arrayOf(MediaStore.Audio.Playlists.Members._ID),
                queryArgs = queryArgs,
                mapper = NullableLongReader,
                coroutineContext = databaseContext
            )
        } ?: return 0
        
        // The member row is deleted by its own _ID appended to the Members URI, on
        // databaseContext.
        val deleteUri = MediaUris.withId(uri, id)
        val rowsDeleted = resolver.deleteRows(deleteUri, null, null, databaseContext)
        
        // Only on exactly R is a change announced on the Members URI after a successful delete.
        if (rowsDeleted > 0 && Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            resolver.notifyChange(uri, null)
        }
        
        return rowsDeleted
    }

    /**
     * Rename playlist
     */
    suspend fun renamePlaylist(
        playlist: MediaItem,
        newName: String
    ): Int {
        val playlistId = getItemIdFor("playlist", playlist.mediaId)
        val uri = MediaUris.withId(
            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            playlistId
        )
        
        val values = ContentValues(1).apply {
            put(MediaStore.Audio.Playlists.NAME, newName)
        }
        
        // Updates only NAME on the single playlist row URI and returns the number of rows changed.
        val rowsUpdated = resolver.updateRows(uri, values, null, null)
        
        // Only on exactly R is a change announced on the playlist collection after a successful
        // rename.
        if (rowsUpdated > 0 && Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            resolver.notifyChange(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                null
            )
        }
        
        return rowsUpdated
    }

    /**
     * Search all content
     */
    fun searchAll(query: String): Flow<List<MediaItem>> {
        // Each of the four queries is capped at five rows through MediaUris.withLimit with offset
        // 0, so one emission holds at most 20 items. The pattern "%query%" matches the text
        // anywhere in the column, and a % or _ inside query also acts as a LIKE wildcard. combine
        // emits only once all four flows have emitted, then again whenever any one changes, and
        // collectLists orders the result albums, artists, playlists, tracks.
        val maxResults = 5
        
        // Search tracks
        val tracksFlow = observeQuery(
            contentResolver = resolver,
            uri = MediaUris.withLimit(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 0, maxResults),
            projection = getTrackProjection(),
            selection = "${MediaStore.Audio.Media.IS_MUSIC}=1 AND ${MediaStore.Audio.Media.TITLE} LIKE ?",
            selectionArgs = arrayOf("%$query%"),
            sortOrder = MediaStore.Audio.Media.TITLE_KEY,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = TrackListReader
        )
        
        // Search albums
        val albumsFlow = observeQuery(
            contentResolver = resolver,
            uri = MediaUris.withLimit(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 0, maxResults),
            projection = getAlbumProjection(),
            selection = "${MediaStore.Audio.Media.ALBUM} LIKE ?",
            selectionArgs = arrayOf("%$query%"),
            sortOrder = MediaStore.Audio.Albums.ALBUM_KEY,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = AlbumListReader
        )
        
        // Search artists
        val artistsFlow = observeQuery(
            contentResolver = resolver,
            uri = MediaUris.withLimit(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 0, maxResults),
            projection = getArtistProjection(),
            selection = "${MediaStore.Audio.Media.ARTIST} LIKE ?",
            selectionArgs = arrayOf("%$query%"),
            sortOrder = MediaStore.Audio.Artists.ARTIST_KEY,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = ArtistListReader
        )
        
        // Search playlists
        val playlistsFlow = observeQuery(
            contentResolver = resolver,
            uri = MediaUris.withLimit(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 0, maxResults),
            projection = getPlaylistProjection(),
            selection = "${MediaStore.Audio.Playlists.NAME} LIKE ?",
            selectionArgs = arrayOf("%$query%"),
            sortOrder = MediaStore.Audio.Playlists.NAME,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = PlaylistListReader
        )
        
        // Combine all flows
        return combine(
            tracksFlow, albumsFlow, artistsFlow, playlistsFlow,
            { tracks, albums, artists, playlists -> collectLists(albums, artists, playlists, tracks) }
        )
    }

    /**
     * Search albums
     */
    fun searchAlbums(query: String): Flow<List<MediaItem>> {
        // Unlike the album part of searchAll, no row limit is applied.
        return observeQuery(
            contentResolver = resolver,
            uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
            projection = getAlbumProjection(),
            selection = "${MediaStore.Audio.Media.ALBUM} LIKE ?",
            selectionArgs = arrayOf("%$query%"),
            sortOrder = MediaStore.Audio.Albums.ALBUM_KEY,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = AlbumListReader
        )
    }

    /**
     * Search artists
     */
    fun searchArtists(query: String): Flow<List<MediaItem>> {
        // Matches the ARTIST column anywhere in the text, without a row limit, sorted by
        // ARTIST_KEY.
        return observeQuery(
            contentResolver = resolver,
            uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
            projection = getArtistProjection(),
            selection = "${MediaStore.Audio.Media.ARTIST} LIKE ?",
            selectionArgs = arrayOf("%$query%"),
            sortOrder = MediaStore.Audio.Artists.ARTIST_KEY,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = ArtistListReader
        )
    }

    /**
     * Search playlists
     */
    fun searchPlaylists(query: String): Flow<List<MediaItem>> {
        // Matches NAME anywhere in the text, without a row limit, sorted by NAME.
        return observeQuery(
            contentResolver = resolver,
            uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            projection = getPlaylistProjection(),
            selection = "${MediaStore.Audio.Playlists.NAME} LIKE ?",
            selectionArgs = arrayOf("%$query%"),
            sortOrder = MediaStore.Audio.Playlists.NAME,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = PlaylistListReader
        )
    }

    /**
     * Search tracks
     */
    fun searchTracks(query: String): Flow<List<MediaItem>> {
        // Same IS_MUSIC filter and TITLE match as the track part of searchAll, but without the
        // five-row limit.
        return observeQuery(
            contentResolver = resolver,
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection = getTrackProjection(),
            selection = "${MediaStore.Audio.Media.IS_MUSIC}=1 AND ${MediaStore.Audio.Media.TITLE} LIKE ?",
            selectionArgs = arrayOf("%$query%"),
            sortOrder = MediaStore.Audio.Media.TITLE_KEY,
            notifyForDescendants = true,
            databaseContext = databaseContext,
            mapper = TrackListReader
        )
    }

    /**
     * Delete files
     */
    private suspend fun deleteFiles(files: List<File>): Int {
        // Counts files whose delete returned true. A false result is logged as a warning, an
        // OperationFailure has its error logged, and any other ResultState is ignored, so the
        // count can be below files.size.
        var successCount = 0
        
        files.forEach { file ->
            when (val result = deleteFile(file)) {
                is SuccessResult -> {
                    // data is cast to Boolean, matching the ResultState<Boolean> that deleteFile
                    // returns.
                    if (result.data as Boolean) {
                        successCount++
                    } else {
                        Logger.w("failed to delete file %s", file.absolutePath)
                    }
                }
                is OperationFailure -> {
                    Logger.e(result.error)
                }
                else -> {}
            }
        }
        
        return successCount
    }

    /**
     * Runs File.delete on Dispatchers.IO inside CoroutineRunner.run, which wraps the outcome in
     * the ResultState that deleteFiles inspects.
     */
    private suspend fun deleteFile(file: File): ResultState<Boolean> {
        return CoroutineRunner.run {
            withContext(Dispatchers.IO) { file.delete() }
        }
    }
}
