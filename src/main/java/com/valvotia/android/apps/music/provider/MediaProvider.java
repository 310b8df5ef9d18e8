/*
 * Serves the track_extras table to other components through the content resolver. URIs are matched
 * against two patterns, the whole table and one row by numeric id. Query, update and delete share
 * one path: the row pattern adds an _id condition and falls into the table case, which adds the
 * caller's selection. Writes that change at least one row notify observers of the URI, and query
 * cursors are registered for those notifications. Any other URI throws
 * UnsupportedOperationException.
 */
package com.valvotia.android.apps.music.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import database.SelectionBuilder;

public class MediaProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;

    private MediaDatabaseHelper databaseHelper;

    static {
        // -1 is returned for URIs that match neither pattern; 0 is the whole table and 1 a single
        // row, where # matches only a numeric segment.
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("jp.welmerex.ValvoTia",
                "track_extras",
                0);
        uriMatcher.addURI("jp.welmerex.ValvoTia",
                "track_extras/#",
                1);
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new MediaDatabaseHelper(getContext());
        return true;
    }

    /**
     * If the readable open throws SQLException, the writable open is tried; its own failure
     * reaches the caller.
     */
    private SQLiteDatabase openReadable() {
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            return db;
        } catch (SQLException e) {
            return databaseHelper.getWritableDatabase();
        }
    }

    private SQLiteDatabase openWritable() {
        return databaseHelper.getWritableDatabase();
    }

    /**
     * Does nothing when the provider has no context.
     */
    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (context != null) {
            ContentResolver resolver = context.getContentResolver();
            resolver.notifyChange(uri, null);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openWritable();
        SelectionBuilder builder = new SelectionBuilder();

        switch (uriMatcher.match(uri)) {
        case 1: // single row: track_extras/#
            // The id from the URI becomes an extra condition next to the caller's selection, so
            // track_extras/5 limits the delete to the row with _id 5.
            builder.where("_id=?", uri.getLastPathSegment());
            // fallthrough
        case 0: // whole table: track_extras
            builder.table(MediaContract.TrackExtrasColumns.TABLE_NAME)
                    .where(selection, selectionArgs);

            int rowId = builder.delete(db);
            // No notification when no row was deleted.
            if (rowId > 0) {
                notifyChange(uri);
            }
            return rowId;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case 0:
            return MediaContract.TrackExtrasColumns.CONTENT_TYPE;
        case 1:
            return MediaContract.TrackExtrasColumns.CONTENT_ITEM_TYPE;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Only the table URI accepts inserts; a row URI reaches the default case and throws.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = openWritable();
        Uri retUri = null;
        switch (uriMatcher.match(uri)) {
        case 0:
            long _id = db.insert(MediaContract.TrackExtrasColumns.TABLE_NAME, null, values);
            // insert returns -1 on failure, so no URI is built and null is returned without a
            // notification; an id of 7 yields track_extras/7 under the provider's authority.
            if (_id > 0) {
                retUri = MediaContract.TrackExtrasColumns.buildUriForId(_id);
            }
            if (retUri != null) {
                notifyChange(retUri);
            }
            return retUri;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = openReadable();
        SelectionBuilder builder = new SelectionBuilder();

        switch (uriMatcher.match(uri)) {
        case 1: // single row: track_extras/#
            builder.where("_id=?", uri.getLastPathSegment());
            // fallthrough
        case 0: // whole table: track_extras
            builder.table(MediaContract.TrackExtrasColumns.TABLE_NAME)
                    .where(selection, selectionArgs);

            // The cursor is registered on the request URI so that a later notifyChange for that
            // URI marks it as changed.
            Cursor cursor = builder.query(db, projection, sortOrder);
            if (cursor != null) {
                Context context = getContext();
                if (context != null) {
                    ContentResolver resolver = context.getContentResolver();
                    cursor.setNotificationUri(resolver, uri);
                }
            }
            return cursor;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Returns the number of rows changed and notifies only when it is above zero; values apply to
     * every row the combined conditions match.
     */
    @Override
    public int update(Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = openWritable();

        SelectionBuilder builder = new SelectionBuilder();

        switch (uriMatcher.match(uri)) {
        case 1: // single row: track_extras/#
            builder.where("_id=?", uri.getLastPathSegment());
            // fallthrough
        case 0: // whole table: track_extras
            builder.table(MediaContract.TrackExtrasColumns.TABLE_NAME)
                    .where(selection, selectionArgs);

            int rowId = builder.update(db, values);
            if (rowId > 0) {
                notifyChange(uri);
            }
            return rowId;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }
}
