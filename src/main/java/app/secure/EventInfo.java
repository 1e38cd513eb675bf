package app.secure;

import java.util.Map;

/**
 * An analytics event: its kind, the properties it is tracked with and the counts it adds to the
 * user's profile.
 */
public interface EventInfo {

    Map<String, Object> getDetails();

    Map<String, ? extends Number> getMetrics();

    EventKind getEventType();

    /** The kinds of event. Each is tracked, and enabled by the server's event names, under its name. */
    enum EventKind {
        STARTUP,
        SETUP_CDM,
        SETUP_AKE_0,
        SETUP_AKE_1,
        SETUP_AKE_2,
        SETUP_AKE_OVERFLOW,
        SETUP_PERSONALIZE,
        PERSONALIZATION_FAILED,
        KEY_ISSUED,
        KEY_UPDATED,
        KEY_REVOKED;

        public static EventKind fromName(String name) {
            return valueOf(name);
        }

        public String getEventName() {
            return name();
        }

        /** No kind has handling of its own beyond being tracked. */
        public void handle() {
        }
    }
}
