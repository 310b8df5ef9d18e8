package query

import androidx.paging.PagingSource
import androidx.paging.PagingState

/** A paging source that loads everything a query returns as one page. */
abstract class QuerySource<T : Any> : PagingSource<Int, T>() {
    // One page only, so a refresh always starts over.
    override fun getRefreshKey(state: PagingState<Int, T>): Int? = null
}
