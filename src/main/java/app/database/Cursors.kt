package app.database

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils

/** The rows after the cursor's position, the cursor itself standing on each in turn. */
fun Cursor.asSequence(): Sequence<Cursor> = generateSequence { if (moveToNext()) this else null }

/** The current row as ContentValues (every column but blobs as a string). */
fun Cursor.toContentValues(): ContentValues = ContentValues().also { DatabaseUtils.cursorRowToContentValues(this, it) }
