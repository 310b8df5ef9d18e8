/*
 * Formats a byte count with one decimal and a unit prefix letter, always with a dot as the decimal
 * sign because of Locale.US.
 */
package gesture;

import java.util.Locale;

/**
 * Byte counts as text.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /** 1536 -> "1.5 KB"; si uses 1000 instead of 1024. */
    public static String formatSize(final long bytes, final boolean si) {
        final int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of unit that fits: for 1536 with 1024 the log ratio is about
        // 1.06, so exp is 1, 1536/1024 is 1.5 and the letter is K.
        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1));
    }

    public static String formatFileSize(final long bytes, final boolean si) {
        return formatSize(bytes, si);
    }
}
