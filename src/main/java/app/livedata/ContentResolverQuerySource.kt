package app.livedata

import android.content.ContentResolver
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import kotlinx.coroutines.withContext
import query.QuerySource
import threading.defaultHandler
import kotlin.coroutines.CoroutineContext

/**
 * Runs the query on [context] and hands its rows back as a single page; a change of the content
 * invalidates the source so that the pager loads a fresh one.
 */
class ContentResolverQuerySource<T : Any>(
    private val resolver: ContentResolver,
    private val context: CoroutineContext,
    private val uri: Uri,
    private val projection: Array<String>?,
    private val selection: String?,
    private val selectionArgs: Array<String>?,
    private val sortOrder: String?,
    notifyForDescendants: Boolean,
    private val queryOperation: (Cursor?) -> List<T>
) : QuerySource<T>() {
    private val observer = object : ContentObserver(defaultHandler()) {
        override fun onChange(selfChange: Boolean) = invalidate()
    }

    init {
        resolver.registerContentObserver(uri, notifyForDescendants, observer)
        registerInvalidatedCallback { resolver.unregisterContentObserver(observer) }
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> =
        LoadResult.Page(
            withContext(context) {
                resolver.query(uri, projection, selection, selectionArgs, sortOrder).use(queryOperation)
            },
            prevKey = null,
            nextKey = null
        )
}
