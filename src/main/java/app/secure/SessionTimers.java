/*
 * Owns four session timers (connection, disconnection, APDU, fragment) and forwards any expiry to
 * a single callback with its reason and timestamp. initialize must run before any start or stop
 * call, since the timer fields stay null until then. Each timer carries a TimedValue of its reason
 * and interval; starting one that is already running throws, and stopping one that is idle does
 * nothing.
 */
package app.secure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionTimers implements TimerListener<TimedValue<TimeoutReason>> {

    private static final Logger LOG = LoggerFactory.getLogger(SessionTimers.class);

    private SessionTimer<TimedValue<TimeoutReason>> connectionTimer;
    private SessionTimer<TimedValue<TimeoutReason>> disconnectionTimer;
    private SessionTimer<TimedValue<TimeoutReason>> apduTimer;
    private SessionTimer<TimedValue<TimeoutReason>> fragmentTimer;

    private SessionCallback<TimeoutReason> listener;

    private static void startTimer(SessionTimer<TimedValue<TimeoutReason>> timer, TimeoutReason reason) {
        if (timer.isRunning()) {
            // A double start throws instead of restarting, so callers must stop the timer before
            // starting it again.
            throw new TimerException(reason.label + " timer already running", true);
        } else {
            // The value pairs the reason with the timer's interval; onTimerExpired later reads its
            // value and timestamp back out.
            TimedValue<TimeoutReason> value = new TimedValue<>(reason, timer.getInterval());
            timer.start(value);
        }
    }

    public void initialize(ConnectionManager connectionManager, SessionCallback<TimeoutReason> listener, long connection,
                           long disconnection, long apdu, long fragment) {
        this.listener = listener;
        // Each timer gets this object as its listener, so every expiry arrives at onTimerExpired;
        // the final argument is true for all four.
        this.connectionTimer = new SessionTimer<>(connectionManager, this, connection, true);
        this.disconnectionTimer = new SessionTimer<>(connectionManager, this, disconnection, true);
        this.apduTimer = new SessionTimer<>(connectionManager, this, apdu, true);
        this.fragmentTimer = new SessionTimer<>(connectionManager, this, fragment, true);
    }

    public synchronized void startFragmentTimer() {
        startTimer(fragmentTimer, TimeoutReason.FRAGMENT);
    }

    public synchronized void stopFragmentTimer() {
        stopTimer(fragmentTimer, TimeoutReason.FRAGMENT);
    }

    /**
     * Works whatever each timer's state, since stopTimer skips timers that are not running; this
     * method is not synchronized itself, but each stop it calls is.
     */
    public void stopAllTimers() {
        stopApduTimer();
        stopFragmentTimer();
        stopConnectionTimer();
        stopDisconnectionTimer();
    }

    public synchronized void startConnectionTimer() {
        startTimer(connectionTimer, TimeoutReason.CONNECTION);
    }

    public synchronized void stopConnectionTimer() {
        stopTimer(connectionTimer, TimeoutReason.CONNECTION);
    }

    @Override
    public void onTimerExpired(TimedValue<TimeoutReason> value) {
        listener.onTimeout(value.getValue(), value.getTimestamp());
    }

    public synchronized void startDisconnectionTimer() {
        startTimer(disconnectionTimer, TimeoutReason.DISCONNECTION);
    }

    public synchronized void stopDisconnectionTimer() {
        stopTimer(disconnectionTimer, TimeoutReason.DISCONNECTION);
    }

    public synchronized void startApduTimer() {
        startTimer(apduTimer, TimeoutReason.APDU);
    }

    public synchronized void stopApduTimer() {
        stopTimer(apduTimer, TimeoutReason.APDU);
    }

    private static void stopTimer(SessionTimer<TimedValue<TimeoutReason>> timer, TimeoutReason reason) {
        if (timer.isRunning()) {
            new StringBuilder("Cancelling ").append(reason.label).append(" timer");
            timer.stop();
        }
    }

    public interface SessionCallback<T> {
        void onTimeout(T reason, long timestamp);
    }
}
