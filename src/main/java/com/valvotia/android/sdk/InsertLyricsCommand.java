package com.valvotia.android.sdk;

public final class InsertLyricsCommand extends BaseLyricsProvider
{
    /**
     * Any response that reaches parsing counts as success; its content is not examined.
     */
    @Override
    Boolean parseResponse(final ParsedResponse parsedResponse) {
        return true;
    }
    
    InsertLyricsCommand(final InsertLyricsCommandBuilder insertLyricsCommandBuilder) {
        super(insertLyricsCommandBuilder);
    }
    
    @Override
    Api.ApiRequest createRequest() {
        final BaseApiRequest baseApiRequest = new BaseApiRequest(this.sdk.license, this.sdk.uuid) {
            @Override
            protected StatusParser createParser() {
                return new StatusParser();
            }
            
            @Override
            public String getQuery() {
                // No query string; the request parameters come from the builder through
                // setParameters below.
                return null;
            }
            
            @Override
            public String getPath() {
                return "/api/InsertLyricsRequest.php";
            }
        };
        ((HttpApi.HttpRequest)baseApiRequest).setParameters(this.builder);
        return (Api.ApiRequest)baseApiRequest;
    }
    
    public static final class InsertLyricsCommandBuilder extends BaseLyricsProvider.BaseLyricsBuilder
    {
        InsertLyricsCommandBuilder(final LyricsSdk lyricsSdk) {
            super(lyricsSdk);
        }
        
        @Override
        InsertLyricsCommandBuilder self() {
            return this;
        }
        
        public InsertLyricsCommand build() {
            return new InsertLyricsCommand(this);
        }
    }
}
