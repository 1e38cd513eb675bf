/*
 * Pairs a decision with the reader it concerns. The private constructor means only openReader
 * (OPEN with a type) and none (NONE with no type) create one.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * What the opening triggers decided about one reader.
 */
public class OpeningTriggerAction {

    public enum OpeningAction {
        OPEN,
        NONE
    }

    private final OpeningAction action;
    private final Reader reader;
    private final OpeningType openingType;

    private OpeningTriggerAction(OpeningAction action, Reader reader, OpeningType openingType) {
        this.action = action;
        this.reader = reader;
        this.openingType = openingType;
    }

    public static OpeningTriggerAction openReader(Reader reader, OpeningType openingType) {
        return new OpeningTriggerAction(OpeningAction.OPEN, reader, openingType);
    }

    public static OpeningTriggerAction none(Reader reader) {
        // The type is null here, so callers check action() before reading openingType().
        return new OpeningTriggerAction(OpeningAction.NONE, reader, null);
    }

    public OpeningAction action() {
        return action;
    }

    public Reader reader() {
        return reader;
    }

    public OpeningType openingType() {
        return openingType;
    }

    /**
     * Delegates to the reader, for logs and for address comparisons such as a session report's
     * disconnect check.
     */
    public String getReaderAddress() {
        return reader.address();
    }
}
