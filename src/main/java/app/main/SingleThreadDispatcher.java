/*
 * Zero-argument Kotlin function that AppProvider's lazy calls to create its background dispatcher.
 * Each invoke creates a new single-thread executor and wraps it as a coroutine dispatcher, and the
 * lazy calls it only once, so all users share one thread.
 */
package app.main;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

final class SingleThreadDispatcher extends Lambda implements Function0 {

    public static final SingleThreadDispatcher INSTANCE = new SingleThreadDispatcher();

    SingleThreadDispatcher() {
        // The 0 is the arity Kotlin's Lambda base class records for a no-argument function.
        super(0);
    }

    @Override
    public final ExecutorCoroutineDispatcher invoke() {
        // The executor's thread is non-daemon and nothing here shuts it down, so it lives as long
        // as the process.
        ExecutorService threadSingle = Executors.newSingleThreadExecutor();
        Intrinsics.checkNotNullExpressionValue(threadSingle, "newSingleThreadExecutor()");
        return ExecutorsKt.from(threadSingle);
    }

}
