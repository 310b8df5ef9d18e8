package tasks;

import kotlin.jvm.functions.Function0;

import util.MainThreadHelper;

/**
 * Runs a task later on the main thread.
 */
public final class TaskRunner {
    private TaskRunner() {
    }

    public static void run(Function0<?> task) {
        MainThreadHelper.getHandler().post(task::invoke);
    }
}
