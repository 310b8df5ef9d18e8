package com.valvotia.internal.api.client;

import java.io.IOException;

/**
 * The server answered with a status code outside 2xx.
 */
public class HttpStatusException extends IOException {
    private final int statusCode;

    public HttpStatusException(int statusCode) {
        super("HTTP status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
