package com.valvotia.internal.data;

/**
 * Lyrics data that cannot be turned into timed text: a bad payload, a wrong JSON type or an
 * unreadable XML document.
 */
public class TimedTextFactoryException extends Exception {
    public TimedTextFactoryException(String message) {
        super(message);
    }

    public TimedTextFactoryException(Throwable cause) {
        super(cause);
    }
}
