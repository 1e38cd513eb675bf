package app.secure;

/**
 * Hears the scan's results: each sighting of a reader, errors, and whether any reader is in range.
 */
public interface ScanListener extends SessionListener {
    void onScanReceived(ReaderSessionInfo sessionInfo);

    void onScanError(int errorCode);

    void onReadersInRange();

    void onNoReadersInRange();
}
