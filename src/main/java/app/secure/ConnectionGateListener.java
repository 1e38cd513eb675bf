package app.secure;

/**
 * Told when a connection gate becomes ready.
 */
public interface ConnectionGateListener {
    void onReady();
}
