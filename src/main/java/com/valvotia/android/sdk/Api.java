/*
 * Runs SDK requests as blocking HTTP calls. Client.enqueue submits Client.execute to a shared pool
 * of worker threads and reports the outcome to a Callback. execute builds the URL from the
 * Endpoint and the request, sends any body as form data, checks the status, and lets the request's
 * own parser read the body. Cache holds only a key.
 */
package com.valvotia.android.sdk;

import api.Endpoint;
import http.Headers;
import http.HttpConnector;
import http.HttpStatus;
import http.MediaType;
import io.StreamUtils;
import request.BaseRequest;

import com.valvotia.internal.api.client.HttpEntityException;
import com.valvotia.internal.api.client.HttpStatusException;
import com.valvotia.internal.api.client.NetworkException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;

/**
 * The HTTP side of the SDK.
 */
final class Api {
    private Api() {
    }

    interface Callback {
        void onResponse(Object response);

        void onFailure(IOException error);
    }

    /**
     * Sends requests to one Endpoint through HttpConnector on a worker thread and hands the
     * parsed response, or the failure, to the callback on that thread. Failures are typed:
     * NetworkException when the server cannot be reached, HttpStatusException for a status
     * outside 2xx, HttpEntityException for a body that cannot be parsed.
     */
    static final class Client {
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * A cached pool creates threads on demand and reuses idle ones; as daemon threads, they
         * don't keep the JVM alive.
         */
        private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "lyrics-api");
            thread.setDaemon(true);
            return thread;
        });

        private final Endpoint endpoint;

        Client(Endpoint endpoint) {
            this.endpoint = endpoint;
        }

        Future<?> enqueue(final BaseRequest request, final Callback callback) {
            return executor.submit(() -> {
                final Object response;
                try {
                    response = execute(request);
                } catch (IOException e) {
                    // Returning here means a request gets onFailure or onResponse, never both.
                    callback.onFailure(e);
                    return;
                }
                callback.onResponse(response);
            });
        }

        Object execute(BaseRequest request) throws IOException {
            String url = HttpConnector.buildUrl(endpoint.getScheme(), endpoint.getHost(), -1,
                    request.getPath(), request.getQuery(), null);
            String body = request.getBody();
            Headers headers = new Headers();
            if (request.getContentType() != null) {
                // The request's content type names what it accepts back, so it goes into Accept.
                headers.set("Accept", request.getContentType().toString());
            }
            if (body != null) {
                // Any body is declared as UTF-8 form data, matching the UTF-8 bytes sent below.
                headers.set("Content-Type", MediaType.FORM_URLENCODED.withCharset(StandardCharsets.UTF_8).toString());
            }
            HttpURLConnection connection = null;
            InputStream stream;
            try {
                connection = HttpConnector.execute(new URL(url), null, request.getMethod(), headers,
                        body == null ? null : body.getBytes(StandardCharsets.UTF_8), TIMEOUT_MILLIS, TIMEOUT_MILLIS);
                int status = connection.getResponseCode();
                if (!HttpStatus.isSuccessful(status)) {
                    connection.disconnect();
                    // Disconnects here because this path never reaches the finally block below.
                    throw new HttpStatusException(status);
                }
                stream = connection.getInputStream();
            } catch (HttpStatusException e) {
                throw e;
            } catch (IOException e) {
                // connection is still null when the failure came before HttpConnector returned,
                // such as a MalformedURLException from new URL.
                if (connection != null) {
                    connection.disconnect();
                }
                throw new NetworkException(e);
            }
            try {
                String contentType = connection.getContentType();
                // The parser gets the stream, the parsed content type (or null without the header)
                // and the length, which is -1 when unknown.
                return request.getResponseParser().parse(stream,
                        contentType == null ? null : MediaType.parse(contentType), connection.getContentLength());
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // Any of these parse failures becomes HttpEntityException, including an
                // IOException while reading the body.
                throw new HttpEntityException(e);
            } finally {
                // Closes the stream and the connection on both the parsed and the failed paths.
                StreamUtils.closeQuietly(stream);
                connection.disconnect();
            }
        }
    }

    /**
     * Response cache named by the configuration's cache key. No key is configured, so nothing is
     * kept.
     */
    static final class Cache {
        final String key;

        Cache(String key) {
            this.key = key;
        }
    }
}
