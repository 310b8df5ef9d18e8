/*
 * Writes Android log messages under one tag, each prefixed with a bracketed, comma-joined list of
 * labels. Debug output is gated by the lowest priority the tag is loggable at, computed once in
 * the constructor.
 */
package app.logging;

import android.util.Log;

import java.util.Locale;

public class TaggedLogger {
    private final String prefix;
    private final String tag;

    private final int level;

    public TaggedLogger(String tag, String... labels) {
        String prefixText;
        if (labels.length == 0) {
            prefixText = "";
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append('[');
            for (int i = 0; i < labels.length; i++) {
                String label = labels[i];
                // A length of 1 means only '[' so far, so no comma comes before the first label;
                // labels "io", "net" give "[io,net] ". An empty first label leaves the length at
                // 1, so no comma precedes the next label.
                if (stringBuilder.length() > 1) {
                    stringBuilder.append(",");
                }
                stringBuilder.append(label);
            }
            stringBuilder.append("] ");
            prefixText = stringBuilder.toString();
        }
        this.prefix = prefixText;
        this.tag = tag;

        // determine level: lowest loggable priority, or ASSERT + 1 if none
        var i = 2;
        // Scans upward from VERBOSE (2). If DEBUG is the first loggable priority, level is 3; if
        // none is loggable, the loop ends at 8.
        while (i <= Log.ASSERT) {
            if(Log.isLoggable(tag, i)) break;
            ++i;
        }
        this.level = i;
    }

    public void debug(String format, Object... args) {
        // Only debug consults level; error and warning log unconditionally.
        if (isLoggable(Log.DEBUG)) {
            Log.d(this.tag, formatMessage(format, args));
        }
    }

    protected String formatMessage(String format, Object... args) {
        // Without args the format text is used verbatim, so a '%' in it is not interpreted; with
        // args, Locale.US fixes how numbers are formatted.
        Object message = (args == null || args.length <= 0) ? format : String.format(Locale.US, format, args);
        return this.prefix.concat((String) message);
    }

    public void error(String format, Object... args) {
        Log.e(this.tag, formatMessage(format, args));
    }

    public boolean isLoggable(int logLevel) {
        return this.level <= logLevel;
    }

    public void warning(String format, Object... args) {
        Log.w(this.tag, formatMessage(format, args));
    }
}
