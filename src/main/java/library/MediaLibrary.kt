package library

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.paging.PagingData
import mediastore.slideshow.AlbumItem
import mediastore.slideshow.PhotoItem
import permissions.PermissionRequest
import slideshow.LibraryStatus

/**
 * A source of slideshow photos: its albums and photos, paged. The album preference names a library
 * by [libraryName]; the picker shows its [name].
 */
abstract class MediaLibrary {

    /**
     * [LibraryStatus.Empty] (nothing to report) when the permission of [requiredPermissions] is granted, else
     * its problem.
     */
    val liveData: LiveData<LibraryStatus> by lazy { requiredPermissions().first().liveData }

    abstract fun libraryName(): String

    abstract val name: String

    abstract fun thumbnailWidth(): Int

    abstract fun thumbnailHeight(): Int

    abstract fun iconRes(): Int

    /** The permissions that reading this library needs. */
    abstract fun requiredPermissions(): List<PermissionRequest>

    /** The albums, in pages of [pageSize]. */
    abstract fun loadAlbums(pageSize: Int, args: Bundle?): LiveData<PagingData<AlbumItem>>

    abstract fun loadAlbumPhotos(albumId: String, pageSize: Int, args: Bundle?): LiveData<PagingData<PhotoItem>>

    abstract fun loadAllPhotos(pageSize: Int, args: Bundle?): LiveData<PagingData<PhotoItem>>

    companion object {
        const val PAGE_SIZE = 20
    }
}
