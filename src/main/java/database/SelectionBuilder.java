/*
 * Collects a table name and a WHERE clause that grows with each where call, with its arguments.
 * query, update and delete then run against the given database with them. The state stays after
 * each run, so later where calls narrow the same clause.
 */
package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the table and WHERE clause of one SQL statement. Each where() clause is joined to the
 * others with AND; its arguments are bound in order.
 */
public class SelectionBuilder {

    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /** An empty selection adds nothing. */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from spreading across the AND joins:
        // where("a=? OR b=?") then where("c=?") gives "(a=? OR b=?) AND (c=?)".
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            // Arguments are appended in call order, so they line up with the ? marks read left to
            // right across all clauses.
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String getSelection() {
        // With no clause this is an empty string, which SQLiteDatabase treats as no WHERE, so
        // every row of the table is affected.
        return selection.toString();
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[0]);
    }

    private String requireTable() {
        // Each of query, update and delete calls this first, so a missing table fails before the
        // database is touched.
        if (table == null) {
            throw new IllegalStateException("Table not specified");
        }
        return table;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(requireTable(), columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(requireTable(), values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(requireTable(), getSelection(), getSelectionArgs());
    }
}
