package app.secure;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * The reader a GATT session connects to.
 */
public interface ReaderHandle extends Device {
}
