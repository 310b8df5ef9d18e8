/*
 * Immutable list result: the data list and the matched and returned counts go to DelegatingList,
 * and five metadata strings sit in public final fields that only the eight-argument constructor
 * fills.
 */
package com.valvotia.android.sdk;

import java.util.Collections;
import java.util.List;

/**
 * List result of a song list request, carrying the matched and returned counts plus response metadata.
 * The three-argument constructor leaves all metadata fields null.
 */
public final class AlbumSearchResult extends DelegatingList {
    public AlbumSearchResult(List data,
                              int matchedCount,
                              int returnedCount) {
        this(data, matchedCount, returnedCount, null, null, null, null, null);
    }

    public AlbumSearchResult(List data,
                              int matchedCount,
                              int returnedCount,
                              String name,
                              String date,
                              String startDate,
                              String endDate,
                              String countryCode) {
        super(data, matchedCount, returnedCount);
        this.name = name;
        this.date = date;
        this.startDate = startDate;
        this.endDate = endDate;
        this.countryCode = countryCode;
    }

    static AlbumSearchResult empty() {
        // Package-private factory for a result with no entries. It passes Collections.emptyList()
        // as the data and -1 for both counts, the same -1 that ArtistListParser starts its counts
        // from.
        return new AlbumSearchResult(Collections.emptyList(), -1, -1);
    }

    public final String name;

    public final String date;

    public final String startDate;

    public final String endDate;

    public final String countryCode;
}
