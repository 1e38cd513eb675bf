package app.secure;

import java.util.AbstractMap;

/** The SDK started with a status other than the one of its last start. */
public class StartupEvent extends TrackingEvent {
    private static final String STATUS_KEY = "Status";

    public StartupEvent(int status) {
        super(EventInfo.EventKind.STARTUP, new AbstractMap.SimpleEntry<>(STATUS_KEY, status));
    }
}
