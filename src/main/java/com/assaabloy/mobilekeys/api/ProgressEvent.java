/*
 * Carries one fixed ProgressType, set at construction, for progress callbacks to read.
 */
package com.assaabloy.mobilekeys.api;

/** One step of a running transaction. */
public class ProgressEvent {
    private final ProgressType progressType;

    public ProgressEvent(ProgressType progressType) {
        this.progressType = progressType;
    }

    public ProgressType getProgressType() {
        return progressType;
    }
}
