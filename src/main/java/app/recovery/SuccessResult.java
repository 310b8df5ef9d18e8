package app.recovery;

/** A successful result holding data. */
public final class SuccessResult implements ResultState {
    private final Object data;

    public final Object getData() {
        return data;
    }

    public SuccessResult(Object data) { this.data = data; }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SuccessResult)) return false;
        SuccessResult another = (SuccessResult)other;

        if (!xa.n_2.b(this.data, another.data)) return false;

        return true;
    }

    public int hashCode() { return ((this.data == null) ? 0 : data.hashCode()); }

    public String toString() {
        // Prints like LoadState.Success, but equals matches only SuccessResult.
        return "Success(data=" + data + ')';
    }
}
