/*
 * Checked exception that carries a message and a cause, visible only within this package.
 */
package com.valvotia.android.sdk;

final class SdkException extends Exception {
    SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
