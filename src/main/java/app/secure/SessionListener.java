package app.secure;

/**
 * Hears when reader scanning starts, stops, ends, or should check its filters.
 */
public interface SessionListener {
    void onScanningStarted();

    void onScanningStopped();

    void onScanCheck();

    void onScanEnded();
}
