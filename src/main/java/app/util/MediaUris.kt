package app.util

import android.content.ContentUris
import android.net.Uri

object MediaUris {
    fun withId(uri: Uri, id: Long): Uri = ContentUris.withAppendedId(uri, id)

    /** Asks the provider for [limit] rows from [offset] through the `limit` query parameter. */
    fun withLimit(uri: Uri, offset: Int, limit: Int): Uri =
        uri.buildUpon().appendQueryParameter("limit", "$offset,$limit").build()
}
