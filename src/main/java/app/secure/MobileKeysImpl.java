package app.secure;

/**
 * The SDK's MobileKeys as the NFC and BLE reader sessions take it: each gets its own session with
 * the Seos applet through these keys.
 */
public abstract class MobileKeysImpl implements GattMobileKeysImpl {
    @Override
    public BleSessionKeys getSessionKeys() {
        return new ReaderApduSession(this);
    }
}
