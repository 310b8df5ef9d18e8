/*
 * Static predicates that fold a null check into an emptiness or equality test, so callers need no
 * separate null check. Several names are aliases for one test: isNotNull, isNonNull, nonNull and
 * isPresent all test for non-null, and isNullOrEmpty, isNullOrEmptyList and hasItems delegate to
 * isEmpty.
 */
package gesture;

import android.database.Cursor;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * Null, emptiness and equality checks shared by the app.
 */
public final class CursorChecks {
    private CursorChecks() {
    }

    public static boolean isNull(final Object o) {
        return o == null;
    }

    public static boolean isNotNull(final Object o) {
        return o != null;
    }

    public static boolean isNonNull(final Object o) {
        return o != null;
    }

    public static boolean nonNull(final Object o) {
        return o != null;
    }

    public static boolean isPresent(final Object o) {
        return o != null;
    }

    public static boolean isEmpty(final CharSequence s) {
        // null and "" are both empty, but " " is not, unlike in hasText.
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(final Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(final CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(final Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isNotEmpty(final Map<?, ?> m) {
        // A null map counts as empty here, so the result is false.
        return m != null && !m.isEmpty();
    }

    public static boolean isNotEmpty(final int[] a) {
        return a != null && a.length > 0;
    }

    public static boolean isNotEmpty(final long[] a) {
        return a != null && a.length > 0;
    }

    public static boolean isNotEmpty(final Object[] a) {
        return a != null && a.length > 0;
    }

    public static boolean isNullOrEmpty(final CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isNullOrEmptyList(final Collection<?> c) {
        return isEmpty(c);
    }

    public static boolean hasText(final CharSequence s) {
        // The text is trimmed first, so whitespace alone counts as no text: "  " gives false, " a"
        // gives true.
        return s != null && s.toString().trim().length() > 0;
    }

    public static boolean hasItems(final Collection<?> c) {
        return !isEmpty(c);
    }

    /** True for a cursor that is open. */
    public static boolean isUsable(final Cursor cursor) {
        // This says nothing about whether the cursor has rows or where it is positioned.
        return cursor != null && !cursor.isClosed();
    }

    /** True for a resource id, which is never 0. */
    public static boolean isValidId(final int resId) {
        return resId != 0;
    }

    public static boolean equal(final Object a, final Object b) {
        // Objects.equals treats two nulls as equal, and a null is never equal to a non-null.
        return Objects.equals(a, b);
    }

    public static boolean notEquals(final Object a, final Object b) {
        return !Objects.equals(a, b);
    }
}
