package app.secure;

/**
 * Hears the traffic and the end of a BLE session.
 */
public interface ApduChannel {
    void onTimeout(TimeoutReason reason, long time);

    void onFragmentReceived(byte[] fragment);

    void onSendingFragment(byte[] fragment);

    void onEotReceived(byte[] data);
}
