/*
 * Collects key-value pairs as strings. putValue stores each value's toString under its key, but
 * skips null or empty results unless keepEmpty is set, and it records the stored key in lastKey or
 * clears lastKey. putAll replaces the contents from a Bundle, and toMap hands back a separate
 * HashMap copy.
 */
package com.valvotia.android.sdk;

import android.os.Bundle;
import android.util.ArrayMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class BundleParams {
    /**
     * ArrayMap holds the entries, and toMap copies them out, so changes to the returned map leave
     * these values untouched.
     */
    private final Map values = new ArrayMap();
    private String lastKey = null;
    private boolean keepEmpty = false;

    void putValue(String key, Object value) {
        String v = null;
        if (value == null) {
            v = null;
        } else {
            v = value.toString();
        }
        if ((v != null && v.length() > 0) || keepEmpty) {
            values.put(key, v);
            lastKey = key;
        } else {
            lastKey = null;
        }
    }

    Map toMap() {
        Map out = new HashMap();
        out.putAll(values);
        return out;
    }

    void putAll(Bundle src) {
        values.clear();
        Set<String> keys = src.keySet();
        for (String key : keys) {
            final Object value = src.get(key);
            putValue(key, value);
        }
        lastKey = null;
    }
}
