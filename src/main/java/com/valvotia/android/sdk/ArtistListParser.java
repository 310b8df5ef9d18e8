package com.valvotia.android.sdk;

import com.valvotia.internal.data.TimedTextFactoryException;

import java.util.ArrayList;

import org.json.JSONException;

import gesture.IntParsing;

/**
 * Event-driven parser for an artist search response. An entry is created when an "artist" element
 * starts and stored when the "artist" element ends. The ArtistSearchResult payload is assembled
 * when the "artists" element ends.
 */
final class ArtistListParser extends StatusParser {
    private ArrayList artists = null;
    private String name = null;
    private String date = null;
    private String startDate = null;
    private String endDate = null;
    private String lastUpdated = null;
    private int matchedCount = -1;
    private int returnedCount = -1;
    /**
     * Non-null only between an "artist" element start and the matching element end. Entry fields that
     * arrive while it is null are dropped.
     */
    private TrackInfo.TrackInfoBuilder currentArtist = null;

    @Override
    protected boolean onElementEnd(final String field)
            throws TimedTextFactoryException, JSONException {
        // The base parser sees each field first. A field it claims never reaches the branches
        // below.
        if (super.onElementEnd(field)) {
            return true;
        }

        if ("artists".equals(field)) {
            // Captures the list, counts and metadata as they are at this moment, so values
            // arriving after the "artists" end are not in the payload. The list is null if no
            // "artists" element start came before.
            this.payload = new ArtistSearchResult(this.artists,
                    this.matchedCount,
                    this.returnedCount,
                    this.name,
                    this.date,
                    this.startDate,
                    this.endDate,
                    this.lastUpdated);
            return true;
        } else if ("artist".equals(field)) {
            // An entry is kept only when both the list and the builder exist. Clearing
            // currentArtist afterwards stops later fields from landing in a finished entry.
            if (this.artists != null && this.currentArtist != null) {
                artists.add(this.currentArtist.build());
            }
            this.currentArtist = null;
            return true;
        }

        return false;

    }

    @Override
    protected boolean onElementStart(final String field) {
        if (super.onElementStart(field)) {
            return true;
        }

        if ("artists".equals(field)) {
            // Each "artists" element start replaces the list, discarding entries gathered before it.
            this.artists = new ArrayList();
            return true;
        } else if ("artist".equals(field)) {
            this.currentArtist = new TrackInfo.TrackInfoBuilder();
            return true;
        }

        return false;
    }

    @Override
    protected boolean onElementText(final String field,
                                       final String value) {
        if (super.onElementText(field, value)) {
            return true;
        }

        if ("name".equals(field)) {
            this.name = value;
            return true;
        } else if ("date".equals(field)) {
            this.date = value;
            return true;
        } else if ("matchedCount".equals(field)) {
            // -1 is passed as the fallback for a value that does not parse, matching the initial
            // value used when the count is absent.
            this.matchedCount = IntParsing.parseInt(value, -1);
            return true;
        } else if ("returnedCount".equals(field)) {
            this.returnedCount = IntParsing.parseInt(value, -1);
            return true;
        } else if ("startDate".equals(field)) {
            this.startDate = value;
            return true;
        } else if ("endDate".equals(field)) {
            this.endDate = value;
            return true;
        } else if ("order".equals(field)) {
            // Each branch returns true even without a current entry, so the field counts as
            // handled either way.
            if (this.currentArtist != null) {
                this.currentArtist.setOrder(IntParsing.parseInt(value, -1));
            }
            return true;
        } else if ("artistId".equals(field)) {
            if (this.currentArtist != null) {
                this.currentArtist.setArtistId(value);
            }
            return true;
        } else if ("artistName".equals(field)) {
            if (this.currentArtist != null) {
                this.currentArtist.setArtistName(value);
            }
            return true;
        }

        return false;
    }
}
