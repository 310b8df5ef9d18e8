package com.valvotia.android.sdk;

import request.BaseRequest;

/**
 * The ranking list of songs (RequestType RANKING), read like the early-release list.
 */
public final class RankingListRequest extends BaseLyricsProvider {
    @Override
    BaseRequest createRequest() {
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
        request.setParams(params);
        return request;
    }

    @Override
    SongListResult parseResponse(ParsedResponse parsed) {
        SongListResult result = (SongListResult) parsed.content;
        if (result == null) {
            Logger.warn("no songs found in the response");
            return SongListResult.empty();
        }
        return result;
    }

    RankingListRequest(RankingListRequestBuilder builder) {
        super(builder);
    }

    public static final class RankingListRequestBuilder extends BaseLyricsBuilder {
        RankingListRequestBuilder(LyricsSdk sdk) {
            super(sdk);
        }

        @Override
        RankingListRequestBuilder self() {
            return this;
        }

        public RankingListRequest build() {
            return new RankingListRequest(this);
        }
    }
}
