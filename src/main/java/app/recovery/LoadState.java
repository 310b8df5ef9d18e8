package app.recovery;

import rd.x_2;

/** Represents a loading state. */
public interface LoadState {
    /** Still loading. */
    final class Loading implements LoadState {
        /**
         * Singleton with a private constructor, so it can be compared by identity.
         */
        public static final Loading INSTANCE = new Loading();

        private Loading() {}
    }

    /** Finished loading with data. */
    final class Success implements LoadState {
        private final Object data;

        public Success(Object data) {
            this.data = data;
        }

        public final Object getData() {
            return data;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Success)) return false;
            Success another = (Success)other;

            if (!xa.n_2.b(this.data, another.data)) return false;

            return true;
        }

        @Override
        public int hashCode() { return ((this.data == null) ? 0 : data.hashCode()); }

        @Override
        public String toString() {
            return "Success(data=" + data + ')';
        }
    }

    /** Finished loading with an error. */
    final class Failure implements LoadState {
        /**
         * Failure does not override equals, so two failures are equal only when they are the same
         * object.
         */
        private final Throwable error;
        /**
         * Stored here but not exposed by any getter.
         */
        private final x_2 retryChannel;

        public final Throwable getError() {
            return error;
        }

        public Failure(Throwable error, x_2 retryChannel) {
            xa.n_2.f(error, "error");
            xa.n_2.f(retryChannel, "retryChannel");
            this.error = error;
            this.retryChannel = retryChannel;
        }
    }
}
