/*
 * Holds three loading states: the shared Loading singleton, Success carrying data of any type
 * (null included), and Failure carrying a non-null error together with a retry channel.
 */
package app.recovery;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.channels.SendChannel;

/** Represents a loading state. */
public interface LoadState<T> {
    /** Still loading. */
    final class Loading implements LoadState<Object> {
        /**
         * The private constructor makes INSTANCE the only Loading, so Loading can be recognised by
         * identity.
         */
        public static final Loading INSTANCE = new Loading();

        private Loading() {}
    }

    /** Finished loading with data. */
    final class Success<T> implements LoadState<T> {
        private final T data;

        public Success(T data) {
            this.data = data;
        }

        public final T getData() {
            return data;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Success)) return false;
            Success another = (Success)other;

            // areEqual counts two null data values as equal and otherwise uses data.equals. This
            // matches hashCode, which gives 0 for null.
            if (!Intrinsics.areEqual(this.data, another.data)) return false;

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
    final class Failure implements LoadState<Object> {
        private final Throwable error;
        private final SendChannel<Unit> retryChannel;

        public final Throwable getError() {
            return error;
        }

        /**
         * Both arguments are null-checked before any field is set, so a null error or retry
         * channel throws here.
         */
        public Failure(Throwable error, SendChannel<Unit> retryChannel) {
            Intrinsics.checkNotNullParameter(error, "error");
            Intrinsics.checkNotNullParameter(retryChannel, "retryChannel");
            this.error = error;
            this.retryChannel = retryChannel;
        }
    }
}
