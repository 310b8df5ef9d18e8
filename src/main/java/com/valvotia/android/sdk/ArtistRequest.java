/*
 * Builds the request behind the latest-songs list. createRequest makes an anonymous BaseApiRequest
 * with the SDK's license and uuid, a fixed path, a SongSearchHandler parser given the device info,
 * and the builder's params. parseResponse casts the parsed content to AlbumSearchResult.
 */
package com.valvotia.android.sdk;

import request.BaseRequest;

/**
 * The latest songs (RequestType LATESTS), read like the early-release list.
 */
public final class ArtistRequest extends BaseLyricsProvider {
    @Override
    BaseRequest createRequest() {
        // Copied into a local before the anonymous request is created, so the parser gets the
        // value as it was at that moment.
        final String deviceInfo = sdk.deviceInfo;
        final BaseRequest request = new BaseApiRequest(sdk.license, sdk.uuid) {
            @Override
            public String getPath() {
                return "/api/GetLatestList.php";
            }

            @Override
            protected StatusParser createParser() {
                return new SongSearchHandler(deviceInfo);
            }
        };
        request.setParams(params);
        return request;
    }

    @Override
    AlbumSearchResult parseResponse(ParsedResponse parsed) {
        AlbumSearchResult result = (AlbumSearchResult) parsed.content;
        // A null content becomes an empty result instead of null, so callers need no null check.
        if (result == null) {
            Logger.warn("no songs found in the response");
            return AlbumSearchResult.empty();
        }
        return result;
    }

    ArtistRequest(ArtistRequestBuilder builder) {
        super(builder);
    }

    public static final class ArtistRequestBuilder extends BaseLyricsBuilder {
        ArtistRequestBuilder(LyricsSdk sdk) {
            super(sdk);
        }

        @Override
        ArtistRequestBuilder self() {
            return this;
        }

        public ArtistRequest build() {
            return new ArtistRequest(this);
        }
    }
}
