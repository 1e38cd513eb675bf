package app.secure;

/** A key store that may hold data in an older form, moved to the current one before use. */
public interface KeyProvider {

    /** Moves stored data to the current form when needed; false when that failed. */
    boolean migrateIfNeeded();
}
