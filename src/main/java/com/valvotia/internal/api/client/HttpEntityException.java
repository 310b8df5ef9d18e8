package com.valvotia.internal.api.client;

import java.io.IOException;

/**
 * The response body could not be read as the expected content: wrong content type or a body that
 * does not parse.
 */
public class HttpEntityException extends IOException {
    public HttpEntityException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
