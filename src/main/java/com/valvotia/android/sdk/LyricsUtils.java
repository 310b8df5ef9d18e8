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
    
    // Returns 1 if n3 lies before the span [n, n2), 0 if inside it (an empty span matches only its start), -1 if after it.
    private static int compareRange(final int n, final int n2, final int n3) {
        if (n < n2) {
            int n4;
            if (n3 < n) {
                n4 = 1;
            }
            else if (n2 - 1 >= n3) {
                n4 = 0;
            }
            else {
                n4 = -1;
            }
            return n4;
        }

        // With end <= start, only n3 == start counts as inside.
        int n5;
        if (n3 < n) {
            n5 = 1;
        }
        else if (n >= n3) {
            n5 = 0;
        }
        else {
            n5 = -1;
        }
        return n5;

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
    
    static int clamp(final int n, final int n2, final int n3) {
        // Example: clamp(15, 0, 10) is 10 and clamp(-3, 0, 10) is 0. If n2 > n3 the result is
        // always n2.
        return Math.max(n2, Math.min(n3, n));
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

    // Returns the index of the span containing n, or -(insertion point) - 1 if none does.
    static int binarySearchLine(final List<TimedLine.TimedSegment> list, final int n) {
        boolean b;
        // Spans must be sorted by start and must not overlap, or the search can miss. An empty
        // list gives -1, meaning insertion point 0.
        if (list.isEmpty()) {
            b = false;
        }
        else {
            b = true;
        }
        if (!b) {
            return -1;
        }
        int i = list.size();
        int j = 0;
        int k = i - 1;
        int n3 = -1;
        while (j <= k) {
            // The unsigned shift keeps the midpoint correct even if j + k overflows int.
            i = j + k >>> 1;
            final TimedLine.TimedSegment lyricInfos = list.get(i);
            n3 = -compareRange(lyricInfos.startTime, lyricInfos.endTime, n);
            if (n3 > 0) {
                j = i + 1;
            }
            else if (n3 == 0) {
                return i;
            }
            else {
                k = i - 1;
            }
        }
        // The last probe sets the insertion point: i + 1 if the value fell after span i, else i.
        // Example: spans [0,5) and [10,15) with n = 7 return -2, which is insertion point 1.
        return -i - ((n3 >= 0) ? 2 : 1);
    }

    // Searches the first n segments for the one containing n3, with the same result encoding as binarySearchLine.
    static int binarySearchLineArray(final TimedLine[] array, int n, final int n3) {
        boolean b;
        if (array.length == 0) {
            b = false;
        }
        else {
            b = true;
        }
        if (!b) {
            // Only an empty array is checked, and n must not exceed array.length. With n == 0 the
            // loop is skipped and -1 is returned.
            return -1;
        }
        int i = n - 1;
        int j = 0;
        int n4 = -1;
        while (j <= i) {
            // n is reused as the midpoint, so after the loop it holds the last probed index.
            n = j + i >>> 1;
            final TimedLine lyricSegment = array[n];
            // A segment covers the range from its first span's start to its last span's end.
            n4 = -compareRange(lyricSegment.getFirstSpan().startTime, lyricSegment.getLastSpan().endTime, n3);
            if (n4 > 0) {
                j = n + 1;
            }
            else if (n4 == 0) {
                return n;
            }
            else {
                i = n - 1;
            }
        }
        return -n - ((n4 >= 0) ? 2 : 1);
    }

    static int findTrailingNewline(final TimedLine lyricSegment) {
        final List<TimedLine.TimedSegment> spans = lyricSegment.getSpans();
        // Walks back to the last span whose start or end is positive. Spans at or below 0 on both
        // are passed over.
        int i = spans.size() - 1;
        int j;
        boolean b3;
        for (j = 0, b3 = false; i >= 0; --i) {
            final TimedLine.TimedSegment lyricInfo = spans.get(i);
            boolean b;
            if (lyricInfo.endTime <= 0 && lyricInfo.startTime <= 0) {
                b = false;
            }
            else {
                b = true;
            }
            if (b) {
                b3 = true;
                j = i;
                break;
            }
        }
        if (b3) {
            j = lyricSegment.substring(0, spans.get(j).startIndex).indexOf('\n');
        }
        // Returns -1 when no span qualifies, including when there are no spans.
        int k;
        if (b3) {
            k = j;
        }
        else {
            k = -1;
        }
        return k;
    }

    static boolean isUntimed(final TimedLine lyricSegment) {
        final TimedLine.TimedSegment lastSpan = lyricSegment.getLastSpan();
        boolean b;
        // A missing last span, or one ending at or before 0, counts as untimed.
        if (lastSpan != null && lastSpan.endTime > 0) {
            b = false;
        }
        else {
            b = true;
        }
        return b;
    }

    static boolean needsRtlFallback(final Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        boolean b;
        // RTL layout support arrived in API 17, so older targets always use the fallback.
        if (applicationInfo.targetSdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            b = true;
        }
        else {
            b = !supportsRtl(applicationInfo);
        }
        return b;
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
