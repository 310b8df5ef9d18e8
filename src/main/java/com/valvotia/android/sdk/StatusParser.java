/*
 * Response parser that keeps only the text of a "status" element. Every element start and end is
 * answered with false.
 */
package com.valvotia.android.sdk;

import com.valvotia.internal.data.TimedTextFactoryException;

import org.json.JSONException;

import parser.ResponseParser;

class StatusParser extends ResponseParser {
    String status;
    Object payload;

    @Override
    protected boolean onElementEnd(String name) throws TimedTextFactoryException, JSONException {
        return false;
    }

    @Override
    protected boolean onElementStart(String name) {
        return false;
    }

    @Override
    protected boolean onElementText(String name, String value) {
        if ("status".equals(name)) {
            // An eight-character status keeps its last three characters behind five zeros, so
            // "ABCDE123" becomes "00000123"; any other value is stored as is.
            if (value != null && value.length() == 8) {
                this.status = "00000" + value.substring(5, 8);
            } else {
                this.status = value;
            }

            return true;
        } else {
            return false;
        }
    }
}
