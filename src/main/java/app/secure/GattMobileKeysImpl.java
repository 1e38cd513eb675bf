package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeys;

/**
 * The SDK instance as the BLE side needs it: the keys its reader sessions run with.
 */
public interface GattMobileKeysImpl extends MobileKeys {
    BleSessionKeys getSessionKeys();
}
