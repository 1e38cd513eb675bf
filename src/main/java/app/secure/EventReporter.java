/*
 * Logs the opening, closing and duration of a reader session. startReporting, called alone or
 * through reportSessionOpened, sets the start time that reportSession subtracts from the current
 * elapsed time.
 */
package app.secure;

import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.ble.BleSessionReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports reader sessions, BLE and NFC, to the SDK's log under the session id of the keys; the
 * keys may be null.
 */
public class EventReporter {
    private static final Logger LOG = LoggerFactory.getLogger(EventReporter.class);

    private final BleSessionKeys sessionKeys;
    /**
     * Zero until startReporting runs, so a report before then shows the whole time since boot.
     */
    private long startTime;

    public EventReporter(BleSessionKeys sessionKeys) {
        this.sessionKeys = sessionKeys;
    }

    private String sessionId() {
        // Read anew for each log line, so the id follows whatever session the keys hold at that
        // moment.
        return sessionKeys == null ? null : sessionKeys.getSessionId();
    }

    public void startReporting() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void reportSession(BleSessionReport report, long lastActivityTime) {
        LOG.info("Reader session {} took {} ms, idle since {}: {}", sessionId(), SystemClock.elapsedRealtime() - startTime, lastActivityTime, report);
    }

    public void reportSessionOpened() {
        startReporting();
        LOG.info("Reader session {} opened", sessionId());
    }

    public void reportSessionClosed() {
        LOG.info("Reader session {} closed", sessionId());
    }
}
