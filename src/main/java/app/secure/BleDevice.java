package app.secure;

/**
 * The device at the other end of a BLE session.
 */
public interface BleDevice extends ReaderHandle {
}
