package app.secure;

/**
 * Readiness check with deferred notification for a ConnectionGateListener.
 */
public interface ConnectionGate {
    boolean isReady();

    void onConnected();

    void whenReady(ConnectionGateListener listener);
}
