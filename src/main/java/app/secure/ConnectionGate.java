package app.secure;

/**
 * Readiness check with deferred notification for a ConnectionListener2.
 */
public interface ConnectionGate {
    boolean isReady();

    void onConnected();

    void whenReady(ConnectionListener2 listener);
}
