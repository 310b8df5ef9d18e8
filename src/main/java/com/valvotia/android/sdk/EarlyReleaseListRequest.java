/*
 * Requests the early-release song list. createRequest builds an API request for a fixed path,
 * bound to the SDK's license, uuid and device info, with the stored params attached. parseResponse
 * turns the parsed body into an AlbumSearchResult. The nested builder, handed out by LyricsSdk,
 * produces instances.
 */
package com.valvotia.android.sdk;

import http.MediaType;
import request.BaseRequest;

public final class EarlyReleaseListRequest extends BaseLyricsProvider {
    @Override
    BaseRequest createRequest() {
        // These are copied into final locals so the anonymous request below can capture them.
        final String license = sdk.license;
        final String uuid = sdk.uuid;
        final String deviceInfo = sdk.deviceInfo;

        final BaseRequest request = new BaseApiRequest(license, uuid) {
            @Override
            public String getPath() {
                return "/api/GetEarlyReleaseList.php";
            }

            @Override
            public MediaType getContentType() {
                return null;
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
        // A null body is logged and replaced with an empty result, so callers get a non-null value
        // back from this method.
        if(result == null) {
            com.valvotia.android.sdk.Logger.warn("no songs found in the response");
            return AlbumSearchResult.empty();
        }
        return result;
    }

    EarlyReleaseListRequest(EarlyReleaseListRequestBuilder builder) {
        super(builder);
    }

    public static final class EarlyReleaseListRequestBuilder extends BaseLyricsBuilder {

        EarlyReleaseListRequestBuilder(LyricsSdk sdk) {
            super(sdk);
        }

        @Override
        EarlyReleaseListRequestBuilder self() {
            return this;
        }

        public EarlyReleaseListRequest build() {
            return new EarlyReleaseListRequest(this);
        }
    }
}
