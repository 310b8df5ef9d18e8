/*
 * Wraps a successful result whose equality and hash follow the held data, null included.
 */
package app.recovery;

import kotlin.jvm.internal.Intrinsics;

/** A successful result holding data. */
public final class SuccessResult<T> implements ResultState<T> {
    private final T data;

    public final T getData() {
        return data;
    }

    public SuccessResult(T data) { this.data = data; }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SuccessResult)) return false;
        SuccessResult another = (SuccessResult)other;

        if (!Intrinsics.areEqual(this.data, another.data)) return false;

        return true;
    }

    /**
     * Null data hashes to 0, consistent with areEqual treating two nulls as equal.
     */
    public int hashCode() { return ((this.data == null) ? 0 : data.hashCode()); }

    public String toString() {
        return "Success(data=" + data + ')';
    }
}
