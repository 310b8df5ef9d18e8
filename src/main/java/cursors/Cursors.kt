package cursors

import android.database.Cursor

/** The cursor moved to its first row, or null when it has none. */
fun cursorOrNull(cursor: Cursor): Cursor? = if (cursor.moveToFirst()) cursor else null

/** Every row, from the first, as the cursor moved onto it. */
fun Cursor.rows(): Sequence<Cursor> = generateSequence(if (moveToFirst()) this else null) {
    if (it.moveToNext()) it else null
}

fun <T> Cursor.mapRows(transform: (Cursor) -> T): List<T> = rows().map(transform).toList()

fun <T> Cursor.mapFirstRow(transform: (Cursor) -> T): T? = cursorOrNull(this)?.let(transform)
