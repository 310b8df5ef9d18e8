package com.valvotia.internal.api.client;

import java.io.IOException;

/**
 * The server could not be reached, or the connection broke before a response came back.
 */
public class NetworkException extends IOException {
    public NetworkException(Throwable cause) {
        super(cause);
    }
}
