package app.secure;

/**
 * A queue that also takes tasks to run as soon as it can.
 */
public interface TaskScheduler extends ConnectionManager {
    void schedule(Runnable task);
}
