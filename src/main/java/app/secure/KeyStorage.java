package app.secure;

/** Where the secure element keeps its key material between sessions. */
public interface KeyStorage {

    /** Stores the blocks; returns whether anything was written. */
    boolean updateIfChanged(byte[][] blocks);

    void clearState();

    KeyMaterial loadState();
}
