package app.secure;

/**
 * The queue a session's callbacks and timers run on.
 */
public interface ConnectionManager {
    void post(Runnable task);

    void postDelayed(Runnable task, long delayMillis);

    void cancel(Runnable task);
}
