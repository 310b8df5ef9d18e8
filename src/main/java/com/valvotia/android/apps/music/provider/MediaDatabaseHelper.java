/*
 * Opens the app's SQLite database at schema version 2 and builds it by replaying upgrade steps.
 * Both a fresh install and an upgrade go through upgradeFromVersion(), which for any start below 2
 * creates the track_extras table, then, if a lyrics table exists, copies its rows into the new
 * table and drops it.
 */
package com.valvotia.android.apps.music.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.media.ResourceIds;
import gesture.CursorChecks;
import gesture.IntParsing;
import logging.Logger;

public class MediaDatabaseHelper extends SQLiteOpenHelper {

    public MediaDatabaseHelper(Context context) {
        super(context, "valvoTia.db", null, 2);
    }

    /**
     * Looks the name up in sqlite_master; true only when the query returns at least one row.
     */
    private static boolean tableExists(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?",
                new String[]{table});
        boolean exists = (CursorChecks.isNotNull(cursor) && cursor.getCount() > 0);
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }

    /**
     * Steps depend on oldVersion only; newVersion is just logged, and a start at 2 or higher
     * changes nothing.
     */
    private void upgradeFromVersion(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("Upgrading Database: from %s to %s", oldVersion, newVersion);

        if (oldVersion < 2) {
            createTrackExtrasTable(db);
        }
    }

    private void createTrackExtrasTable(SQLiteDatabase db) {
        Logger.info("Upgrading database to version 2");

        db.beginTransaction();
        try {
            String tableName = MediaContract.TrackExtrasColumns.TABLE_NAME;
            Logger.info("Start creating table %s", tableName);

            // The key column is UNIQUE, so a second row with the same hashed key is rejected.
            String stmt = "CREATE TABLE " + tableName
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE NOT NULL, lyrics_id TEXT DEFAULT NULL, lyrics_found_by INTEGER DEFAULT -1, lyrics_additional_timing INTEGER DEFAULT 0, slideshow_for_track INTEGER DEFAULT 0, slideshow INTEGER DEFAULT 1, slideshow_album_source INTEGER DEFAULT 0, slideshow_bucket_id TEXT DEFAULT "
                    + DatabaseUtils.sqlEscapeString("") + ", slideshow_picasa_id TEXT DEFAULT "
                    + DatabaseUtils.sqlEscapeString("") + ", slideshow_flickr_id TEXT DEFAULT "
                    + DatabaseUtils.sqlEscapeString("")
                    + ", slideshow_image_scale INTEGER DEFAULT 0, slideshow_image_filter INTEGER DEFAULT 0, slideshow_animation INTEGER DEFAULT 7, slideshow_interval INTEGER DEFAULT 50, slideshow_transition INTEGER DEFAULT 1, slideshow_transition_duration INTEGER DEFAULT 9, slideshow_order INTEGER DEFAULT 0, slideshow_order_date_kind INTEGER DEFAULT 0, slideshow_order_date INTEGER DEFAULT NULL, slideshow_order_latitude REAL DEFAULT "
                    + 35.684216F + ", slideshow_order_longitude REAL DEFAULT " + 139.73677F
                    + ", slideshow_order_location TEXT DEFAULT NULL)";

            db.execSQL(stmt);
            Logger.info("Created table %s", tableName);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Migrate rows of the legacy lyrics table, then drop it
        if (tableExists(db, "lyrics")) {
            db.beginTransaction();
            try {
                Logger.info("Found lyrics table");

                Cursor cursor = db.rawQuery("SELECT key, id, auto, timing FROM lyrics", null);
                if (cursor != null && cursor.moveToFirst()) {
                    Logger.info("Copy %s columns from lyrics to %s", cursor.getCount(), MediaContract.TrackExtrasColumns.TABLE_NAME);

                    // One ContentValues is reused; each pass overwrites all four columns, so
                    // nothing carries over from the previous row.
                    ContentValues values = new ContentValues(4);
                    do {
                        String key = cursor.getString(0);
                        String lyricsId = cursor.getString(1);
                        // parseBoolean gives true only for the text "true" in any case; null or
                        // other text counts as false.
                        Boolean auto = Boolean.parseBoolean(cursor.getString(2));
                        // When CursorChecks.isNotEmpty(lyricsId) holds, auto true gives 1 and
                        // false gives 0; otherwise -1, the column default.
                        int lyricsFindBy = CursorChecks.isNotEmpty(lyricsId) ? (auto ? 1 : 0) : -1;
                        // Seconds become negated milliseconds: 1.5 becomes -1500 and -0.25 becomes
                        // 250; the cast drops any fraction.
                        long lyricsAdditionalTiming = (long) (cursor.getFloat(3) * -1000);
                        Logger.info("%s", IntParsing.join(":", new Object[]{key, lyricsId, auto, lyricsAdditionalTiming}));

                        values.put("key", ResourceIds.hash(key));
                        values.put("lyrics_id", lyricsId);
                        values.put("lyrics_found_by", lyricsFindBy);
                        values.put("lyrics_additional_timing", lyricsAdditionalTiming);
                        // A rejected row, such as a duplicate hashed key, makes insert return -1
                        // and the loop goes on with the next row.
                        db.insert(MediaContract.TrackExtrasColumns.TABLE_NAME, null, values);
                    } while (cursor.moveToNext());

                    Logger.info("Copy finished");
                }
                if (cursor != null) {
                    cursor.close();
                }

                // The drop shares the copy's transaction, so the old table goes away only together
                // with the copied rows.
                db.execSQL("DROP TABLE IF EXISTS lyrics");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database is built as an upgrade from version 0.
        upgradeFromVersion(db, 0, 2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeFromVersion(db, oldVersion, newVersion);
    }
}
