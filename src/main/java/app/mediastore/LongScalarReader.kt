package app.mediastore

import android.database.Cursor
import r7.CursorRows

object LongScalarReader {

    // Reads the first column of the first row as a Long, or null if absent.
    fun readFirstLong(cursor: Cursor?): Long? {
        val r=CursorRows.firstRowOrNull(checkNotNull(cursor))
        // Checking isNull first maps a SQL NULL to null, not a number.
        return if(r != null && !r.isNull(0))r.getLong(0) else null
    }

}
