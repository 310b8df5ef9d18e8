/*
 * Sends lyrics to the service's insert endpoint. The builder carries the SDK and parameters into
 * the base class, and createRequest wraps those parameters in a request with the license and uuid.
 * The reply goes through a StatusParser, but parseResponse ignores its content and yields true.
 */
package com.valvotia.android.sdk;

import request.BaseRequest;

public final class InsertLyricsCommand extends BaseLyricsProvider
{
    @Override
    Boolean parseResponse(final ParsedResponse parsedResponse) {
        // The parsed response is not inspected, so every response that reaches this method maps to
        // true.
        return true;
    }
    
    InsertLyricsCommand(final InsertLyricsCommandBuilder insertLyricsCommandBuilder) {
        super(insertLyricsCommandBuilder);
    }
    
    @Override
    BaseRequest createRequest() {
        // License and uuid come from the SDK instance held by the base class.
        final BaseApiRequest baseApiRequest = new BaseApiRequest(this.sdk.license, this.sdk.uuid) {
            @Override
            protected StatusParser createParser() {
                return new StatusParser();
            }
            
            @Override
            public String getQuery() {
                // No query string; the request parameters are sent in the body, set
                // through setParams below.
                return null;
            }
            
            @Override
            public String getPath() {
                return "/api/InsertLyricsRequest.php";
            }
        };
        // The parameters collected by the builder are attached here; without this call the request
        // would carry none.
        baseApiRequest.setParams(this.params);
        return baseApiRequest;
    }
    
    /**
     * Its self method returns this typed as the concrete builder, so chained base-class setters
     * keep this type until build.
     */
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
