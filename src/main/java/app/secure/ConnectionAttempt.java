package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.session.ReaderSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One attempt to reach the Seos applet: opens a reader session and closes it again, then tells
 * the callback. A failed attempt is only logged; the retrying callback tries again later.
 */
public class ConnectionAttempt implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionAttempt.class);

    private final SeosSessionManager sessionManager;
    private final MobileKeysCallback callback;

    public ConnectionAttempt(SeosSessionManager sessionManager, MobileKeysCallback callback) {
        this.sessionManager = sessionManager;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            ReaderSession session = sessionManager.openReaderSession(sessionManager.getAppletAid(), false);
            session.close();
        } catch (RuntimeException e) {
            LOG.warn("Connection attempt failed", e);
            return;
        }
        callback.handleMobileKeysTransactionCompleted();
    }
}
