/*
 * Builds a tracking event of kind KEY_REVOKED whose only metric is "Key count" with the value -1.
 * The map is built once per instance when fields initialise and is returned unchanged by every
 * getMetrics call.
 */
package app.secure;

import java.util.Collections;
import java.util.Map;

public class KeyCountStatistics extends TrackingEvent {

    public static final String KEY_COUNT = "Key count";
    private final Map<String, ? extends Number> keyCount = buildKeyCount();

    public KeyCountStatistics() {

        super(EventInfo.EventKind.KEY_REVOKED);
    }

    private Map<String, ? extends Number> buildKeyCount() {

        // singletonMap returns an immutable one-entry map, so callers cannot alter the metric.
        return Collections.singletonMap(KEY_COUNT, -1);
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {

        return keyCount;
    }
}
