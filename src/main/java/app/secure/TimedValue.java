package app.secure;

/**
 * Holds a value together with a timestamp
 *
 * @param <T> Type of the value
 */
public final class TimedValue<T> {

    private final long timestamp;
    private final T value;

    /**
     * The value is stored by reference, not copied; the timestamp unit is left to the caller.
     */
    public TimedValue(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final T getValue() {
        return value;
    }
}
