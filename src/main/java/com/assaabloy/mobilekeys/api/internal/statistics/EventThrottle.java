package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.Set;

/** The names of the analytics events that are sent; the server answers it as {"events": [names]}. */
public class EventThrottle {
    private final Set<String> events;

    public EventThrottle(Set<String> events) {
        this.events = events;
    }

    public Set<String> getEvents() {
        return events;
    }
}
