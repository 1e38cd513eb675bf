/*
 * Called with the value a SessionTimer was started with once it expires.
 */
package app.secure;

public interface TimerListener<T> {
    void onTimerExpired(T value);
}
