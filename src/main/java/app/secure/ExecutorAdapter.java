package app.secure;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's transactions in order on one executor, as a task scheduler. A task that throws
 * ends only itself.
 */
public class ExecutorAdapter implements TaskScheduler {
    private final Executor executor;
    private final Map<Runnable, CompletableFuture<Void>> pending = new ConcurrentHashMap<>();

    public ExecutorAdapter(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void schedule(Runnable task) {
        post(task);
    }

    @Override
    public void post(Runnable task) {
        postDelayed(task, 0);
    }

    @Override
    public void postDelayed(Runnable task, long delayMillis) {
        CompletableFuture<Void> future = CompletableFuture.runAsync(task,
                CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS, executor));
        pending.put(task, future);
        future.whenComplete((result, error) -> pending.remove(task, future));
    }

    /** A task not yet started is dropped. */
    @Override
    public void cancel(Runnable task) {
        CompletableFuture<Void> future = pending.remove(task);
        if (future != null) {
            future.cancel(false);
        }
    }
}
