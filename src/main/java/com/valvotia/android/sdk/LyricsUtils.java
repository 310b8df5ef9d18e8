package com.valvotia.android.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.valvotia.internal.data.TimedTextFactoryException;

import app.lyrics.TimedLine;
import app.lyrics.TimedTextParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

abstract class LyricsUtils {
    private static final byte[] xorKey;
    
    static final int[] EMPTY_INT_ARRAY;
    private static final AtomicInteger idGenerator;
    
    static {
        xorKey = new byte[] { 0, 0, 0, 0, 0, 0 };
        EMPTY_INT_ARRAY = new int[0];
        idGenerator = new AtomicInteger(1);
    }
    
    // Returns 1 if value lies before the span [start, end), 0 if inside it (an empty span matches only its start), -1 if after it.
    private static int compareRange(final int start, final int end, final int value) {
        if (start < end) {
            int result;
            if (value < start) {
                result = 1;
            }
            else if (end - 1 >= value) {
                result = 0;
            }
            else {
                result = -1;
            }
            return result;
        }

        // With end <= start, only value == start counts as inside.
        int result;
        if (value < start) {
            result = 1;
        }
        else if (start >= value) {
            result = 0;
        }
        else {
            result = -1;
        }
        return result;

    }
    
    static TimedLine parse(final String text) throws TimedTextFactoryException, JSONException {
        return TimedTextParser.parseJson(text);
    }
    
    static TimedLine parseByFormat(final LyricsContent.SyncType lyricsFormat, final String s) throws JSONException, TimedTextFactoryException {
        // Uses the Base64.DEFAULT flags, and malformed input throws IllegalArgumentException
        // before any format is tried. LINE data stays binary, while TEXT and WORD are read as
        // UTF-8. A null format throws NullPointerException at the switch.
        final byte[] decode = Base64.decode(s, Base64.DEFAULT);
        switch (lyricsFormat) {
            case TEXT:
                return TimedTextParser.parsePlainText(new String(decode, StandardCharsets.UTF_8));
            case LINE:
                return TimedTextParser.parseBinary(decode);
            case WORD:
                return TimedTextParser.parseXml(new String(decode, StandardCharsets.UTF_8));
            default:
                return null;
        }
    }
    
    static int clamp(final int value, final int min, final int max) {
        // Example: clamp(15, 0, 10) is 10 and clamp(-3, 0, 10) is 0. If min > max the result is
        // always min.
        return Math.max(min, Math.min(max, value));
    }

    // Decodes an 80-character key; returns null if it is malformed.
    static String decodeKey(final String s) {
        if (s == null || s.length() != 80) {
            return null;
        }
        // The characters at index 7 and 15 must be '1' and '0'.
        if (!"10".equals(s.substring(7, 8) + s.substring(15, 16))) {
            return null;
        }
        final byte[] decoded = new byte[6];
        for (int i = 0; i < 6; ++i) {
            // Reads digit positions 34, 43, 52, 61, 70 and 79 (stride 9). The last is the final
            // character of the 80-character key.
            final int start = i + 34 + i * 8;
            try {
                // Each position must hold one decimal digit. A sign, letter or other character
                // throws NumberFormatException and rejects the key.
                decoded[i] = (byte) ((byte) Integer.valueOf(s.substring(start, start + 1)).intValue() ^ xorKey[i]);
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
        // Characters 16 and 25 prefix the six decoded bytes, which become text in the platform
        // default charset.
        return s.substring(16, 17) + s.substring(25, 26) + new String(decoded);
    }

    // Returns the index of the span containing time, or -(insertion point) - 1 if none does.
    static int binarySearchLine(final List<TimedLine.TimedSegment> list, final int time) {
        // Spans must be sorted by start and must not overlap, or the search can miss. An empty
        // list gives -1, meaning insertion point 0.
        if (list.isEmpty()) {
            return -1;
        }
        int i = list.size();
        int j = 0;
        int k = i - 1;
        int cmp = -1;
        while (j <= k) {
            // The unsigned shift keeps the midpoint correct even if j + k overflows int.
            i = j + k >>> 1;
            final TimedLine.TimedSegment span = list.get(i);
            cmp = -compareRange(span.startTime, span.endTime, time);
            if (cmp > 0) {
                j = i + 1;
            }
            else if (cmp == 0) {
                return i;
            }
            else {
                k = i - 1;
            }
        }
        // The last probe sets the insertion point: i + 1 if the value fell after span i, else i.
        // Example: spans [0,5) and [10,15) with time = 7 return -2, which is insertion point 1.
        return -i - ((cmp >= 0) ? 2 : 1);
    }

    // Searches the first count segments for the one containing time, with the same result encoding as binarySearchLine.
    static int binarySearchLineArray(final TimedLine[] lines, int count, final int time) {
        if (lines.length == 0) {
            // Only an empty array is checked, and count must not exceed lines.length. With count 0
            // the loop is skipped and -1 is returned.
            return -1;
        }
        int i = count - 1;
        int j = 0;
        int cmp = -1;
        while (j <= i) {
            // count is reused as the midpoint, so after the loop it holds the last probed index.
            count = j + i >>> 1;
            final TimedLine line = lines[count];
            // A segment covers the range from its first span's start to its last span's end.
            cmp = -compareRange(line.getFirstSpan().startTime, line.getLastSpan().endTime, time);
            if (cmp > 0) {
                j = count + 1;
            }
            else if (cmp == 0) {
                return count;
            }
            else {
                i = count - 1;
            }
        }
        return -count - ((cmp >= 0) ? 2 : 1);
    }

    static int findTrailingNewline(final TimedLine lyricSegment) {
        final List<TimedLine.TimedSegment> spans = lyricSegment.getSpans();
        // Walks back to the last span whose start or end is positive. Spans at or below 0 on both
        // are passed over.
        int i = spans.size() - 1;
        int j;
        boolean found;
        for (j = 0, found = false; i >= 0; --i) {
            final TimedLine.TimedSegment span = spans.get(i);
            if (span.endTime > 0 || span.startTime > 0) {
                found = true;
                j = i;
                break;
            }
        }
        if (found) {
            j = lyricSegment.substring(0, spans.get(j).startIndex).indexOf('\n');
        }
        // Returns -1 when no span qualifies, including when there are no spans.
        return found ? j : -1;
    }

    static boolean isUntimed(final TimedLine lyricSegment) {
        final TimedLine.TimedSegment lastSpan = lyricSegment.getLastSpan();
        // A missing last span, or one ending at or before 0, counts as untimed.
        return lastSpan == null || lastSpan.endTime <= 0;
    }

    static boolean needsRtlFallback(final Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        // RTL layout support arrived in API 17, so older targets always use the fallback.
        return applicationInfo.targetSdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1 || !supportsRtl(applicationInfo);
    }
    
    static Handler getMainHandler() {
        return MainHandlerHolder.handler;
    }

    static boolean supportsRtl(final ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SUPPORTS_RTL) == ApplicationInfo.FLAG_SUPPORTS_RTL;
    }

    static boolean isLayoutRtl(final View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    static boolean postToMainThread(final Runnable runnable) {
        // Returns false if the main looper is exiting.
        return MainHandlerHolder.handler.post(runnable);
    }

    /**
     * Holder class: the handler is created on first use, and JVM class initialisation makes that
     * happen once and thread-safely.
     */
    private abstract static class MainHandlerHolder
    {
        private static final Handler handler;
        
        static {
            handler = new Handler(Looper.getMainLooper());
        }
    }
}
