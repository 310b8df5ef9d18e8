/*
 * Runs ContentResolver reads and writes on a caller-chosen coroutine context and turns content
 * changes into re-queried streams. observeQuery builds a cold Flow that runs the query once and
 * then again for each ContentChangeObserver signal. observeAsLiveData does the same with LiveData,
 * running a new query for each value from ContentObserverLiveData. The suspend helpers wrap single
 * operations in withContext. Every query helper closes its cursor through use once the mapper
 * returns.
 */
package app.livedata

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.withContext
import query.QuerySource
import threading.defaultHandler

/**
 * Each collector registers its own observer, which stays registered only while that collector is
 * active. Queries run one after another through map, so a change that arrives during a query is
 * handled after that query finishes.
 */
fun <T> observeQuery(
    contentResolver: ContentResolver,
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?,
    notifyForDescendants: Boolean,
    databaseContext: CoroutineContext,
    mapper: (Cursor?) -> T
): Flow<T> {
    // Emits whenever the content changes
    val changeNotifications = callbackFlow<Unit> {
        // ContentObserver calls onChange on the handler's thread, which here comes from
        // defaultHandler().
        val observer = ContentChangeObserver(this, defaultHandler())
        contentResolver.registerContentObserver(uri, notifyForDescendants, observer)
        // Keeps the callbackFlow open until the collector stops, and unregisters the observer at
        // that moment so it does not outlive collection.
        awaitClose {
            contentResolver.unregisterContentObserver(observer)
        }
    }

    // Add a flow emission now, so that query emits after subscribing to changes, but before
    // changes start being emitted
    return flowOf(Unit).onCompletion { emitAll(changeNotifications) }.map {
        // This runs once for the initial emission and again for every change, each time on
        // databaseContext, and the cursor is closed once mapper returns.
        contentResolver.queryWithSelection(uri, projection, selection, selectionArgs, sortOrder, databaseContext, mapper)
    }
}

/** LiveData variant of observeQuery. */
fun <T> ContentResolver.observeAsLiveData(
    uri: Uri,
    projection: Array<String>? = null,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    sortOrder: String? = null,
    notifyForDescendants: Boolean = false,
    handler: Handler = defaultHandler(),
    context: CoroutineContext = Dispatchers.IO,
    queryOperation: suspend (Cursor?) -> T
): LiveData<T> {
    val observer = ContentObserverLiveData(this, uri, notifyForDescendants, handler)
    // switchMap drops the previous inner liveData when a new value arrives, so an older query's
    // result cannot reach the returned LiveData after a newer query has started.
    return observer.switchMap {
        liveData {
            val value = withContext(context) {
                // No cancellation signal is passed. use closes the cursor even if queryOperation
                // throws, and passes a null cursor through unchanged.
                query(uri, projection, selection, selectionArgs, sortOrder, null).use { queryOperation(it) }
            }
            emit(value)
        }
    }
}

/**
 * Creates a [QuerySource] that queries [uri] and maps the resulting cursor with [mapper].
 */
fun <T : Any> ContentResolver.queryAsFlow(
    uri: Uri,
    projection: Array<String>? = null,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    sortOrder: String? = null,
    notifyForDescendants: Boolean = false,
    dispatcher: CoroutineContext = Dispatchers.IO,
    mapper: (Cursor?) -> List<T>
): QuerySource<T> {
    // Only renames the arguments for ContentResolverQuerySource; mapper must turn a cursor into a
    // List.
    return ContentResolverQuerySource(
        resolver = this,
        context = dispatcher,
        uri = uri,
        projection = projection,
        selection = selection,
        selectionArgs = selectionArgs,
        sortOrder = sortOrder,
        notifyForDescendants = notifyForDescendants,
        queryOperation = mapper
    )
}

suspend fun ContentResolver.deleteRows(
    uri: Uri,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    context: CoroutineContext = Dispatchers.IO
): Int {
    // Returns the row count that the provider reports as deleted.
    return withContext(context) { delete(uri, selection, selectionArgs) }
}

suspend fun ContentResolver.insertRow(
    uri: Uri,
    values: ContentValues,
    options: Bundle? = null,
    context: CoroutineContext = Dispatchers.IO
): Uri? {
    return withContext(context) {
        // The insert overload that takes a Bundle exists only from API 30 (R), so options are
        // dropped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insert(uri, values, options)
        } else {
            insert(uri, values)
        }
    }
}

suspend fun <T> ContentResolver.queryWithBundle(
    uri: Uri,
    projection: Array<String>?,
    queryArgs: Bundle?,
    coroutineContext: CoroutineContext,
    mapper: (Cursor?) -> T
): T {
    // When the provider returns a null cursor, mapper receives null. Otherwise use closes the
    // cursor after mapper, even on an exception.
    return withContext(coroutineContext) { query(uri, projection, queryArgs, null).use(mapper) }
}

suspend fun <T> ContentResolver.queryWithSelection(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?,
    coroutineContext: CoroutineContext,
    mapper: (Cursor?) -> T
): T {
    return withContext(coroutineContext) { query(uri, projection, selection, selectionArgs, sortOrder).use(mapper) }
}

suspend fun ContentResolver.updateRows(
    uri: Uri,
    values: ContentValues,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    context: CoroutineContext = Dispatchers.IO
): Int {
    // Returns the row count that the provider reports as updated.
    return withContext(context) { update(uri, values, selection, selectionArgs) }
}
