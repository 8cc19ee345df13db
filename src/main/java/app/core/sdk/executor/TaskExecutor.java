/*
 * An `Executor` that hands every task to one single-thread executor. Tasks therefore run one after
 * another, in submission order, on a worker thread rather than the caller's thread.
 */
package app.core.sdk.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs routine callbacks in order on one background thread. */
public class TaskExecutor implements Executor {
    public static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    @Override
    public void execute(Runnable task) {
        thread.execute(task);
    }
}
