/*
 * Throttles requests to open a connection. Each attempt is scheduled as a ConnectionAttempt on the
 * TaskScheduler, but only once the ConnectionGate reports ready. Until then this object registers
 * itself with the gate and starts the attempt from onReady. retryIfNeeded skips a request made
 * within five seconds of the last attempt, while retry never checks the time.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingConnectionCallback implements MobileKeysCallback, ConnectionGateListener {
    private static final long MIN_RETRY_INTERVAL_MS = 5000L;
    private static final Logger LOG = LoggerFactory.getLogger(RetryingConnectionCallback.class);
    private final TaskScheduler scheduler;
    private final SeosSessionManager sessionManager;
    private final ConnectionGate gate;
    private long lastAttemptTime = 0L;

    public RetryingConnectionCallback(TaskScheduler scheduler, ConnectionGate gate, SeosSessionManager sessionManager) {
        this.scheduler = scheduler;
        this.gate = gate;
        this.sessionManager = sessionManager;
    }

    private boolean isRecent() {
        // With the initial value 0 the difference is huge, so the first retryIfNeeded goes ahead.
        // After an attempt at 10000 ms, a call at 13000 ms is skipped and one at 15000 ms
        // proceeds.
        return this.now() - this.lastAttemptTime < MIN_RETRY_INTERVAL_MS;
    }

    private void requestConnection() {
        if (this.gate.isReady()) {
            this.startAttempt();
        } else {
            this.gate.whenReady(this);
        }

    }

    private void startAttempt() {
        try {
            this.lastAttemptTime = this.now();
            this.scheduler.schedule(new ConnectionAttempt(this.sessionManager, this));
        } catch (Exception e) {
            // Resetting to 0 after a failed schedule lets the next retryIfNeeded try again at
            // once.
            this.lastAttemptTime = 0L;
        }

    }

    public long now() {
        return System.currentTimeMillis();
    }

    public void retry() {
        this.requestConnection();
    }

    public void retryIfNeeded() {
        if (!this.isRecent()) {
            this.requestConnection();
        }

    }

    @Override
    public void onReady() {
        this.startAttempt();
        this.gate.onConnected();
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
    }
}
