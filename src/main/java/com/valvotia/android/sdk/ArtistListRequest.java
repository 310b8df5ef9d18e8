/*
 * Builds the request that fetches the artist list and turns its parsed reply into an
 * ArtistSearchResult. The nested builder's build() produces the request. createRequest() makes an
 * anonymous BaseApiRequest tied to the SDK's license and uuid, with a fixed path, a null body and
 * an ArtistListParser, then attaches the params. parseResponse() returns the parsed content as an
 * ArtistSearchResult, or an empty result when there is no content.
 */
package com.valvotia.android.sdk;

import request.BaseRequest;

public final class ArtistListRequest extends BaseLyricsProvider {

    public static final class ArtistListRequestBuilder extends BaseLyricsBuilder {

        ArtistListRequestBuilder(LyricsSdk sdk) {
            super(sdk);
        }

        public ArtistListRequest build() {
            return new ArtistListRequest(this);
        }

        @Override
        ArtistListRequestBuilder self() {
            return this;
        }
    }

    @Override
    BaseRequest createRequest() {
        final BaseRequest request = new BaseApiRequest(sdk.license, sdk.uuid) {

            @Override
            public String getPath() {
                return "/api/GetArtistList.php";
            }

            @Override
            public String getBody() {
                return null;
            }

            @Override
            protected StatusParser createParser() {
                return new ArtistListParser();
            }
            
        };

        // Params are attached after the anonymous request is built, so they override nothing set
        // inside it.
        request.setParams(params);

        return request;
    }

    @Override
    ArtistSearchResult parseResponse(ParsedResponse parsedResponse) {
        final Object payload = parsedResponse.content;
        // A reply with no parsed content gives an empty result rather than null.
        if(payload == null) {
            Logger.warn("no artists found in the response");
            return ArtistSearchResult.empty();
        }

        // The cast throws ClassCastException if the parser stored content of any other type.
        return (ArtistSearchResult)payload;
    }

    /**
     * Initializes this request.
     *
     * @param builder - request builder
     */
    ArtistListRequest(ArtistListRequestBuilder builder) {
        super(builder);
    }
}
