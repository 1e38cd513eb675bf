package app.secure;

/**
 * Hands each BLE connection its own state for talking to the Seos applet.
 */
public interface BleSessionKeys {
    String getSessionId();

    /**
     * A fresh state, not yet open.
     */
    ConnectionState copy();
}
