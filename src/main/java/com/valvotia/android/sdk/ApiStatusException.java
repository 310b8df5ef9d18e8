package com.valvotia.android.sdk;

import java.io.IOException;

/**
 * The server answered, but its status field reports an error. The status is kept as received
 * (after StatusParser's normalisation), e.g. "00000003".
 */
final class ApiStatusException extends IOException {
    /**
     * The status of a successful response.
     */
    static final String STATUS_OK = "00000000";

    private final String status;

    private ApiStatusException(String status) {
        super("API status " + status);
        this.status = status;
    }

    String getStatus() {
        return status;
    }

    /**
     * Anything but STATUS_OK, a missing status included, is an error.
     */
    static void throwIfError(String status) throws ApiStatusException {
        if (!STATUS_OK.equals(status)) {
            throw new ApiStatusException(status);
        }
    }
}
