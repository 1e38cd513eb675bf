/*
 * A KEY_ISSUED tracking event whose metrics add one to the Key count property for each issued key.
 */
package app.secure;

import java.util.Collections;
import java.util.Map;

public class KeyIssuedEvent extends TrackingEvent {
    public static final String keyCountLabel = "Key count";
    /**
     * Built once per event as an immutable single-entry map.
     */
    private final Map<String, ? extends Number> keyCounts = createKeyCounts();

    public KeyIssuedEvent() {
        super(EventInfo.EventKind.KEY_ISSUED);
    }

    private Map<String, ? extends Number> createKeyCounts() {
        return Collections.singletonMap(keyCountLabel, 1);
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        return keyCounts;
    }
}
