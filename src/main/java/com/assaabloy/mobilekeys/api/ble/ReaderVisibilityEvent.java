/*
 * Pairs a visibility change with the reader it concerns. The private constructor leaves the three
 * factories as the only way to build one, and each factory fixes one Visibility value.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * Posted when a reader comes into range, is seen again, or goes out of range.
 */
public class ReaderVisibilityEvent {

    /**
     * Only this value tells a first sighting from a repeat or a departure, since all three carry
     * the same kind of Reader.
     */
    public enum Visibility {
        APPEARED,
        UPDATED,
        DISAPPEARED
    }

    private final Visibility visibility;
    private final Reader reader;

    private ReaderVisibilityEvent(Visibility visibility, Reader reader) {
        this.visibility = visibility;
        this.reader = reader;
    }

    public static ReaderVisibilityEvent readerAppeared(Reader reader) {
        return new ReaderVisibilityEvent(Visibility.APPEARED, reader);
    }

    public static ReaderVisibilityEvent readerUpdated(Reader reader) {
        return new ReaderVisibilityEvent(Visibility.UPDATED, reader);
    }

    public static ReaderVisibilityEvent readerDisappeared(Reader reader) {
        return new ReaderVisibilityEvent(Visibility.DISAPPEARED, reader);
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public Reader getReader() {
        return reader;
    }
}
