/*
 * Immutable list result for an artist search: the list and both counts go to DelegatingList, and
 * five metadata strings sit in public final fields. ArtistListParser builds one with all eight
 * arguments when the artists element ends.
 */
package com.valvotia.android.sdk;

import java.util.Collections;
import java.util.List;

public final class ArtistSearchResult extends DelegatingList {
    public ArtistSearchResult(List data,
                              int matchedCount,
                              int returnedCount) {
        this(data, matchedCount, returnedCount, null, null, null, null, null);
    }

    public ArtistSearchResult(List data,
                              int matchedCount,
                              int returnedCount,
                              String name,
                              String date,
                              String startDate,
                              String endDate,
                              String lastUpdated) {
        super(data, matchedCount, returnedCount);
        this.name = name;
        this.date = date;
        this.startDate = startDate;
        this.endDate = endDate;
        this.lastUpdated = lastUpdated;
    }

    static ArtistSearchResult empty() {
        // Result with no entries: an empty immutable list, -1 for both counts, and null metadata
        // through the three-argument constructor.
        return new ArtistSearchResult(Collections.emptyList(), -1, -1);
    }

    public final String name;

    public final String date;

    public final String startDate;

    public final String endDate;

    public final String lastUpdated;
}
