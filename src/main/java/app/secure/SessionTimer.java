/*
 * Keeps the pending Runnable in expiry as the token of the current run, guarded by the timer's
 * lock, and posts it with postDelayed. start makes a new token without cancelling the old post;
 * stop cancels and clears it.
 */
package app.secure;

/**
 * Calls its listener with the started value once the interval has passed on the queue, unless
 * stopped before; a timer that is not one-shot then starts again.
 */
public class SessionTimer<T> {
    private final ConnectionManager queue;
    private final TimerListener<T> listener;
    private final long interval;
    private final boolean oneShot;
    private Runnable expiry;

    public SessionTimer(ConnectionManager queue, TimerListener<T> listener, long interval, boolean oneShot) {
        this.queue = queue;
        this.listener = listener;
        this.interval = interval;
        this.oneShot = oneShot;
    }

    public synchronized void start(final T value) {
        expiry = new Runnable() {
            public void run() {
                synchronized (SessionTimer.this) {
                    // A runnable left over from an earlier start or a stop finds expiry changed
                    // and returns, so restarting without stop fires only the newest.
                    if (expiry != this) {
                        return;
                    }
                    // A one-shot clears expiry here, so isRunning is false while its listener
                    // runs.
                    expiry = oneShot ? null : this;
                }
                if (!oneShot) {
                    // Reposted before the listener runs and outside the lock, so a stop inside the
                    // listener cancels this new post.
                    queue.postDelayed(this, interval);
                }
                listener.onTimerExpired(value);
            }
        };
        queue.postDelayed(expiry, interval);
    }

    public synchronized void stop() {
        if (expiry != null) {
            queue.cancel(expiry);
            expiry = null;
        }
    }

    public synchronized boolean isRunning() {
        return expiry != null;
    }

    public long getInterval() {
        return interval;
    }
}
