package app.secure;

import android.os.Looper;

/**
 * The queue that GATT callbacks are handled on: the main thread's.
 */
public class EventQueue {
    private final TaskExecutor queue = new TaskExecutor(Looper.getMainLooper());

    public ConnectionManager getQueue() {
        return queue;
    }
}
