/*
 * Basic event that carries a kind and a mutable detail map and reports no metrics.
 */
package app.secure;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TrackingEvent implements EventInfo {

    private final EventInfo.EventKind type;
    private final Map<String, Object> properties = new HashMap<>();

    /**
     * Entries go into the map in order, so a later duplicate key overwrites an earlier one; a null
     * varargs array leaves the map empty.
     */
    public TrackingEvent(EventInfo.EventKind type, Map.Entry<String, Object>... properties) {
        this.type = type;

        if (properties != null) {
            for (Map.Entry<String, Object> property : properties) {
                this.properties.put(property.getKey(), property.getValue());
            }
        }
    }

    public TrackingEvent(EventInfo.EventKind type) {
        this.type = type;
    }

    /**
     * Returns the stored map itself, so a caller that puts entries into it, as
     * AnalyticsTracker.onEvent does, changes the event's details.
     */
    @Override
    public Map<String, Object> getDetails() {
        return properties;
    }

    /**
     * Always empty, so AnalyticsTracker skips the people increment for these events.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, ? extends Number> getMetrics() {
        return Collections.EMPTY_MAP;
    }

    @Override
    public EventInfo.EventKind getEventType() {
        return type;
    }
}
