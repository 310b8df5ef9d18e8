/*
 * Fetches the ranking list. createRequest builds a BaseApiRequest with a fixed path and a
 * SongSearchHandler parser, and the base class's execute sends it and passes the checked response
 * to parseResponse. The builder collects parameters, and the constructor hands them to the base
 * class before any request is made.
 */
package com.valvotia.android.sdk;

import request.BaseRequest;

/**
 * The ranking list of songs (RequestType RANKING), read like the early-release list.
 */
public final class SearchRequest extends BaseLyricsProvider {
    @Override
    BaseRequest createRequest() {
        // Read into a local so the anonymous request's createParser uses the value from the moment
        // this request was built.
        final String deviceInfo = sdk.deviceInfo;
        final BaseRequest request = new BaseApiRequest(sdk.license, sdk.uuid) {
            @Override
            public String getPath() {
                return "/api/GetRankingList.php";
            }

            @Override
            protected StatusParser createParser() {
                return new SongSearchHandler(deviceInfo);
            }
        };
        // Every request built by this object carries the same params map.
        request.setParams(params);
        return request;
    }

    @Override
    AlbumSearchResult parseResponse(ParsedResponse parsed) {
        AlbumSearchResult result = (AlbumSearchResult) parsed.content;
        // A response without content becomes an empty result, so onSuccess always gets a non-null
        // value.
        if (result == null) {
            Logger.warn("no songs found in the response");
            return AlbumSearchResult.empty();
        }
        return result;
    }

    SearchRequest(SearchRequestBuilder builder) {
        super(builder);
    }

    public static final class SearchRequestBuilder extends BaseLyricsBuilder {
        SearchRequestBuilder(LyricsSdk sdk) {
            super(sdk);
        }

        /**
         * Returning this builder's own type lets chained setters keep the SearchRequestBuilder
         * type up to build().
         */
        @Override
        SearchRequestBuilder self() {
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(this);
        }
    }
}
