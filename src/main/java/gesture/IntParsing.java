/*
 * Integer parsing with surrounding whitespace trimmed, in a throwing form and in forms that fall
 * back to a default. Also joins arrays or iterables with a separator, writing each item's string
 * value.
 */
package gesture;

/**
 * Number parsing and joining.
 */
public final class IntParsing {
    public static final String LINE_BREAK = "\n";

    private IntParsing() {
    }

    public static int parseInt(final String value) {
        // Throws NumberFormatException for text that is not an int; a null value fails on trim.
        return Integer.parseInt(value.trim());
    }

    public static int parseInt(final String value, final int def) {
        return parseIntOrDefault(value, def);
    }

    public static int parseIntOrDefault(final String value, final int def) {
        if (value == null) {
            return def;
        }
        try {
            // " 42 " gives 42, while "4.2", an empty string or a value beyond the int range give
            // def.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long parseLong(final String value, final long def) {
        if (value == null) {
            return def;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String join(final char separator, final Object[] items) {
        return join(String.valueOf(separator), items);
    }

    public static String join(final CharSequence separator, final Object[] items) {
        final StringBuilder sb = new StringBuilder();
        // The separator goes before every item but the first, so an empty array gives "" and a
        // single item gives that item alone.
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // append writes a null item as "null".
            sb.append(items[i]);
        }
        return sb.toString();
    }

    public static String join(final char separator, final Iterable<?> items) {
        final StringBuilder sb = new StringBuilder();
        for (final Object item : items) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
