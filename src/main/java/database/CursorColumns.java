package database;

import android.database.Cursor;

/**
 * Reads a column of the cursor's current row by name. The default is returned when there is no
 * cursor, no current row, no such column, or the value is null.
 */
public final class CursorColumns {
    private CursorColumns() {
    }

    private static int columnOf(Cursor cursor, String column) {
        if (cursor == null || cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return -1;
        }
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? index : -1;
    }

    public static String getString(Cursor cursor, String column, String defaultValue) {
        int index = columnOf(cursor, column);
        return index < 0 ? defaultValue : cursor.getString(index);
    }

    public static int getInt(Cursor cursor, String column, int defaultValue) {
        int index = columnOf(cursor, column);
        return index < 0 ? defaultValue : cursor.getInt(index);
    }

    public static long getLong(Cursor cursor, String column, long defaultValue) {
        int index = columnOf(cursor, column);
        return index < 0 ? defaultValue : cursor.getLong(index);
    }

    public static float getFloat(Cursor cursor, String column, float defaultValue) {
        int index = columnOf(cursor, column);
        return index < 0 ? defaultValue : cursor.getFloat(index);
    }

    public static boolean getBoolean(Cursor cursor, String column, boolean defaultValue) {
        int index = columnOf(cursor, column);
        return index < 0 ? defaultValue : cursor.getInt(index) != 0;
    }
}
