/*
 * Adapts an Android Handler on the given looper to the TaskScheduler queue. submit, execute,
 * schedule and post all enqueue at once, postDelayed waits delayMillis, and cancel drops the
 * pending runs of that Runnable instance.
 */
package app.secure;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks one at a time, in order, on one looper's thread.
 */
public class TaskExecutor implements TaskScheduler {
    private final Handler handler;

    public TaskExecutor(Looper looper) {
        this.handler = new Handler(looper);
    }

    public void submit(Runnable task) {
        handler.post(task);
    }

    public void execute(Runnable task) {
        handler.post(task);
    }

    @Override
    public void schedule(Runnable task) {
        handler.post(task);
    }

    @Override
    public void post(Runnable task) {
        handler.post(task);
    }

    @Override
    public void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    @Override
    public void cancel(Runnable task) {
        // Removes every pending post of this exact instance, not equal copies.
        handler.removeCallbacks(task);
    }
}
