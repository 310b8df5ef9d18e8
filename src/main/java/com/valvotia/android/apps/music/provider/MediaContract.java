package com.valvotia.android.apps.music.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import app.media.ResourceIds;

/**
 * URIs, table name and key rules shared by the provider and its clients. The authority here must
 * match the one registered in MediaProvider's matcher.
 */
public abstract class MediaContract {

    private static final Uri authorityUri = Uri.parse("content://jp.welmerex.ValvoTia");

    static Uri getAuthorityUri() {
        return authorityUri;
    }

    public abstract static class TrackExtrasColumns implements BaseColumns {

        /** Table required for the provider to work. */
        public static final String TABLE_NAME = "track_extras";

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI = getAuthorityUri().buildUpon()
                .appendPath(TABLE_NAME)
                .build();

        /** The mime type of a directory */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.valvotia.track.extras";

        /** The mime type of a single item */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.valvotia.track.extras";

        public static Uri buildUriForId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Hashes the three names joined by colons; for example, "Song", "Band", "LP" hashes
         * "Song:Band:LP". A null part becomes the text "null".
         */
        public static String buildKey(String displayName, String artistName, String albumName) {
            return ResourceIds.hash(displayName + ":" + artistName + ":"
                    + albumName);
        }
    }
}
