package mediastore.slideshow

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.liveData
import app.database.asSequence
import app.livedata.observeAsLiveData
import app.livedata.queryAsFlow
import app.mediastore.ResourceIds
import app.mediastore.StoragePermission
import jp.welmerex.ValvoTia.R
import library.MediaLibrary
import kotlinx.coroutines.Dispatchers

/**
 * Exposes the device's images from MediaStore as a MediaLibrary, grouping them into albums by
 * bucket and listing photos either for one bucket or across the whole external image collection.
 * Album names are bucket ids as strings, and loadAlbumPhotos feeds the same string back as the
 * BUCKET_ID selection argument, so an album item's name must be passed through unchanged. Both
 * photo loaders wrap a resolver query in a Pager, and every row becomes a PhotoItem keyed by its
 * _ID with a content URI.
 */
class MediaStoreSlideshowLibrary(
    private val context: Context,
    private val resolver: ContentResolver
) : MediaLibrary() {

    private val permissions = listOf(
        StoragePermission(context)
    )

    companion object {
    }

    /**
     * The projection holds only _ID, so column 0 is the row id; checkNotNull throws
     * IllegalStateException if the resolver returns no cursor.
     */
    private fun queryAllImages() = resolver.queryAsFlow(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        projection = arrayOf(MediaStore.Images.Media._ID),
        dispatcher = Dispatchers.IO,
        mapper = { cursor: Cursor? ->
            checkNotNull(cursor).asSequence().map {
                val id = it.getLong(0)
                // Appends the id to the collection URI, so id 42 gives the content URI of the
                // images collection ending in /42.
                val uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id
                )
                PhotoItem(name = id.toString(), imageUri = uri.toString())
            }.toList()
        }
    )

    /**
     * Same mapping as queryAllImages, but the selection limits rows to one bucket, with the id
     * bound through selectionArgs rather than spliced into the SQL.
     */
    private fun queryBucketImages(bucketId: String) = resolver.queryAsFlow(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        projection = arrayOf(MediaStore.Images.Media._ID),
        selection = "${MediaStore.Images.Media.BUCKET_ID}=?",
        selectionArgs = arrayOf(bucketId),
        dispatcher = Dispatchers.IO,
        mapper = { cursor: Cursor? ->
            checkNotNull(cursor).asSequence().map {
                val id = it.getLong(0)
                val uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id
                )
                PhotoItem(name = id.toString(), imageUri = uri.toString())
            }.toList()
        }
    )

    override fun libraryName(): String =
        "com.valvotia.android.apps.music.mediastore.slideshow.MediaStoreSlideshowLibrary"
    override val name: String get() = context.getString(R.string.slideshow_library_device_photos)
    override fun thumbnailWidth(): Int = 100
    override fun thumbnailHeight(): Int = 100
    override fun iconRes(): Int = ResourceIds.icon

    override fun requiredPermissions(): List<StoragePermission> {
        return permissions
    }

    override fun loadAlbums(pageSize: Int, args: Bundle?): LiveData<PagingData<AlbumItem>> =
        resolver.observeAsLiveData(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection = arrayOf(
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            ),
            context = Dispatchers.IO
        ) { cursor ->
            // One album per distinct bucket
            val bucketIds = mutableSetOf<Long>()
            val items = ArrayList<AlbumItem>()
            // Rows arrive one per image, so a bucket repeats; the set keeps only the first row of
            // each, e.g. rows for buckets 7, 7 and 9 give two albums named "7" and "9", each
            // titled from its first row.
            checkNotNull(cursor).asSequence().forEach {
                val bucketId = it.getLong(0)
                if (!bucketIds.contains(bucketId)) {
                    bucketIds.add(bucketId)
                    items.add(
                        AlbumItem(
                            name = bucketId.toString(),
                            title = it.getString(1)
                        )
                    )
                }
            }
            // The whole album list is delivered as one static PagingData rather than loaded in
            // pages.
            PagingData.from(items)
        }

    /**
     * The factory lambda runs each time the Pager needs a new source, so each refresh issues a
     * fresh bucket query.
     */
    override fun loadAlbumPhotos(
        albumId: String,
        pageSize: Int,
        args: Bundle?
    ): LiveData<PagingData<PhotoItem>> = Pager(
        config = PagingConfig(pageSize),
        pagingSourceFactory = {
            queryBucketImages(albumId)
        }
    ).liveData

    override fun loadAllPhotos(pageSize: Int, args: Bundle?): LiveData<PagingData<PhotoItem>> =
        Pager(
            config = PagingConfig(pageSize = pageSize),
            pagingSourceFactory = {
                queryAllImages()
            }
        ).liveData
}
