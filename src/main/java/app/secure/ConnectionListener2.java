package app.secure;

/**
 * Told when a connection gate becomes ready.
 */
public interface ConnectionListener2 {
    void onReady();
}
