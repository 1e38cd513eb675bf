package app.secure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback whose handlers do nothing, except that an event is passed on to the handler of its type.
 */
public class NoOpCallback implements StorageListener {
    private static final Logger logger = LoggerFactory.getLogger(NoOpCallback.class);

    @Override
    public void onRemove(final String keyId) {
        // Intentionally empty - no action needed
    }

    @Override
    public void onClear() {
        // Intentionally empty - no action needed
    }

    @Override
    public void onEvent(EventInfo eventInfo) {
        eventInfo.getEventType().handle();
    }

    /**
     * Called with a short status string and an integer status code.
     */
    @Override
    public void onStatus(String message, int status) {
        // Intentionally empty
    }

    /**
     * Called when an EventKind is supplied.
     */
    @Override
    public void onKind(EventInfo.EventKind eventKind) {
        // Intentionally empty
    }
}
