package com.valvotia.android.sdk;

import android.os.Bundle;

import request.BaseRequest;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Base of every API request of the SDK. execute builds the request, runs it through the SDK's
 * client off the main thread and reports on the main thread exactly one of: the parsed result
 * (onSuccess), the failure (onError; an error status from the server is an ApiStatusException),
 * or, when cancel came first, onComplete.
 */
public abstract class BaseLyricsProvider implements ApiClient {
    final LyricsSdk sdk;
    /**
     * The builder's parameters, copied when the request object was built.
     */
    final Map params;

    private Future<?> pending;
    private CompletionListener completionListener;
    private boolean cancelled;
    private boolean finished;

    BaseLyricsProvider(BaseLyricsBuilder builder) {
        this.sdk = builder.sdk;
        this.params = builder.params.toMap();
    }

    abstract BaseRequest createRequest();

    abstract Object parseResponse(ParsedResponse response);

    @Override
    public void execute(final SuccessListener onSuccess, final ErrorListener onError, CompletionListener onComplete) {
        BaseRequest request = createRequest();
        completionListener = onComplete;
        cancelled = false;
        finished = false;
        pending = sdk.httpClient.enqueue(request, new Api.Callback() {
            @Override
            public void onResponse(Object response) {
                ParsedResponse parsed = (ParsedResponse) response;
                try {
                    parsed.checkStatus();
                } catch (ApiStatusException e) {
                    onFailure(e);
                    return;
                }
                final Object result = parseResponse(parsed);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess.onSuccess(result);
                    }
                });
            }

            @Override
            public void onFailure(final IOException error) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        onError.onError(error);
                    }
                });
            }
        });
    }

    private void deliver(final Runnable outcome) {
        LyricsUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && !finished) {
                    finished = true;
                    outcome.run();
                }
            }
        });
    }

    /**
     * Stops the running call; its listener then gets onComplete instead of a result. Does
     * nothing before execute or once the outcome was delivered.
     */
    @Override
    public void cancel() {
        if (pending == null || cancelled || finished) {
            return;
        }
        cancelled = true;
        pending.cancel(true);
        final CompletionListener listener = completionListener;
        LyricsUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }

    /**
     * Collects the request parameters. Each request type has its own builder and build().
     */
    public abstract static class BaseLyricsBuilder {
        final LyricsSdk sdk;
        final BundleParams params = new BundleParams();

        BaseLyricsBuilder(LyricsSdk sdk) {
            this.sdk = sdk;
        }

        BaseLyricsBuilder self() {
            return this;
        }

        /**
         * Replaces the parameters with the Bundle's non-empty values, as text.
         */
        public BaseLyricsBuilder setParams(Bundle extras) {
            params.putAll(extras);
            return self();
        }
    }
}
